/*
 * Singleton that loads image files into ImageViews off the UI thread and keeps an in-memory bitmap
 * cache. display tags the view with the path. A cache hit goes straight to a UI Handler; a miss
 * queues a decode task. A dedicated looper thread turns each queued message into one pool
 * submission, and a semaphore limits how far it runs ahead of the tasks that have finished. Each
 * decoded bitmap is down-sampled to the view's size, cached by path and posted back to the UI
 * Handler, which sets the image only if the view's tag still equals that path.
 */
package com.drarozo.authenticator.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

public class ImageLoader {
    private static ImageLoader instance;
    /**
     * 图片缓存的核心对象
     */
    private androidx.collection.LruCache<String, Bitmap> memoryCache;
    /**
     * 线程池
     */
    private ExecutorService executor;
    /**
     * 任务执行的顺序，队列或者栈，默认是栈的方式
     */
    private TaskOrder order = TaskOrder.LIFO;
    /**
     * 任务队列
     */
    private LinkedList<Runnable> taskQueue;
    /**
     * 后台轮训的线程
     */
    private Thread loaderThread;
    /**
     * 后台轮训的Handler
     */
    private Handler loaderHandler;
    /**
     * UI线程的Handler
     */
    private Handler uiHandler;
    /**
     * Released once by the loader thread, after loaderHandler has been assigned. addTask waits on
     * it when the handler is still null, so the first enqueue never posts to a handler that does
     * not exist yet.
     */
    private volatile Semaphore ready = new Semaphore(0);

    /**
     * Starts with threadCount permits. The looper thread takes one after each hand-off to the
     * pool, and each decode task returns one when it finishes. With threadCount 3, the fourth
     * message still submits its task but then blocks in acquire until a running task releases a
     * permit, so later queued tasks wait in taskQueue.
     */
    private volatile Semaphore taskPermits;

    /**
     * 初始化ImageLoader
     */
    private ImageLoader(int threadCount, TaskOrder order) {
        init(threadCount, order);
    }

    /**
     * 初始化周边工具 线程，缓存，队列
     *
     * @param order 任务执行的顺序，队列或者栈，默认是栈的方式
     */
    private void init(int threadCount, TaskOrder order) {
        // Background looper thread. Each message it handles moves exactly one task from taskQueue
        // to the executor, so it relies on addTask sending one message per queued task.
        loaderThread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                // 创建线程的唯一loaderHandler
                loaderHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // nextTask chooses when the message is handled, not when it was sent.
                        // Under LIFO, while the looper is blocked on permits, the most recent
                        // display request is the next one to run.
                        executor.execute(nextTask());
                        try {
                            taskPermits.acquire();
                        } catch (InterruptedException e) {
                        }
                    }
                };
                // 唯一的Handler创建结束
                ready.release();
                Looper.loop();
            }
        };
        loaderThread.start();

        // 获取最大内存
        int maxMemory = (int) Runtime.getRuntime().maxMemory();
        // 缓存区大小设置为最大内存的八分之一
        int cacheSize = maxMemory / 8;

        // The cache budget is one eighth of Runtime.maxMemory in bytes, and sizeOf counts rowBytes
        // times height, so eviction goes by byte size. For example, a 64 MB heap gives 8,388,608
        // bytes, which holds two 1000x1000 ARGB_8888 bitmaps of 4,000,000 bytes each.
        memoryCache = new androidx.collection.LruCache<String, Bitmap>(cacheSize) {

            protected int sizeOf(String key, Bitmap value) {
                // 计算图片大小
                return value.getRowBytes() * value.getHeight();
            }
        };
        // 创建线程池对象
        executor = Executors.newFixedThreadPool(threadCount);
        // 创建表示任务个数的变量
        this.taskPermits = new Semaphore(threadCount);
        // 创建出队列
        taskQueue = new LinkedList<Runnable>();

        // A null order falls back to LIFO, so nextTask always matches one of its two branches.
        this.order = order == null ? TaskOrder.LIFO : order;

    }

    /**
     * 添加缓存
     */
    private void cacheBitmap(String key, Bitmap bitmap) {
        // Keeps the first bitmap stored under a key: an existing entry is not replaced, and a null
        // bitmap from a failed decode is never stored.
        Bitmap old = getFromCache(key);
        if (old == null && bitmap != null) {
            memoryCache.put(key, bitmap);
        }
    }

    /**
     * 创建或者获取ImageLoader对象
     */
    public static ImageLoader getInstance(int threadCount, TaskOrder order) {
        // Double-checked creation. Only the first call's threadCount and order take effect; later
        // calls return the existing instance whatever arguments they pass.
        if (instance == null) {
            synchronized (ImageLoader.class) {
                if (instance == null) {
                    instance = new ImageLoader(threadCount, order);
                }
            }
        }
        return instance;
    }

    /**
     * 根据枚举的正反序来读取队列或者堆栈中的任务进行返回
     */
    private synchronized Runnable nextTask() {
        // Shares the instance lock with addTask, so the LinkedList is only touched under one
        // monitor. removeFirst and removeLast throw on an empty list; the one-message-per-task
        // pairing keeps an entry available for each message.
        if (order == TaskOrder.FIFO) {//FIFO
            return taskQueue.removeFirst();
        } else if (order == TaskOrder.LIFO) {//LIFO
            return taskQueue.removeLast();
        }
        return null;
    }

    /**
     * 添加任务
     */
    private synchronized void addTask(Runnable runnable) {
        //保证loaderHandler不为null
        try {
            // Waits until the loader thread has created loaderHandler. The semaphore's single
            // release follows that assignment, and because addTask is synchronized, only one
            // caller can be waiting here at a time.
            if (loaderHandler == null) {
                ready.acquire();
            }
        } catch (InterruptedException e) {
        }
        // 添加任务
        taskQueue.add(runnable);
        // 发送信息到目标队列
        loaderHandler.sendEmptyMessage(0x110);
    }

    /**
     * 按照适当的大小计算缩放值
     */
    private int calculateInSampleSize(BitmapFactory.Options options,
                                      int reqWidth, int reqHeight) {
        // Down-samples only when both dimensions exceed the request, and then uses the larger
        // rounded ratio. A 4000x3000 image for a 1080x960 target gives round(3.70)=4 and
        // round(3.125)=3, so 4. A 4000x500 image for 1000x800 stays at 1 because its height is not
        // larger.
        int width = options.outWidth;
        int height = options.outHeight;
        int inSampleSize = 1;
        if (width > reqWidth && height > reqHeight) {
            int widthRadio = Math.round(width * 1.0f / reqWidth);
            int heightRaio = Math.round(height * 1.0f / reqHeight);
            inSampleSize = Math.max(widthRadio, heightRaio);

        }
        return inSampleSize;

    }

    /**
     * 按照适当的大小计算缩放值后，读取文件，生成bitmap对象
     */
    private Bitmap decodeSampledBitmap(String path, int reqWidth,
                                       int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode pass only fills outWidth and outHeight, without allocating pixels; the
        // second pass decodes with the computed sample size. If the file cannot be decoded, the
        // result is null.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * 从缓存核心对象中，获取bitmap
     */
    private Bitmap getFromCache(String key) {
        return memoryCache.get(key);
    }

    /**
     * 通过反射读取ImageView的字段值，无效时返回0
     */
    private static int getMaxFieldValue(Object object, String fieldName) {
        // Reads an int field declared on ImageView through reflection. Any failure, such as a
        // missing field or a wrong type, is swallowed and returns 0. A value of 0 or
        // Integer.MAX_VALUE also returns 0, which getImageSize treats as no usable limit.
        int value = 0;
        try {
            Field field = ImageView.class.getDeclaredField(fieldName);
            field.setAccessible(true);
            int fieldValue;
            fieldValue = (Integer) field.get(object);
            if (fieldValue > 0 && fieldValue < Integer.MAX_VALUE) {
                value = fieldValue;
                Log.e("TAG", value + "");
            }
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * 根据ImageView获取适当的压缩的尺寸
     */
    private ImageSize getImageSize(ImageView imageView) {

        ImageSize imageSize = new ImageSize();
        DisplayMetrics displayMetrics = imageView.getContext().getResources().getDisplayMetrics();
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        // Each dimension falls through four sources until one is positive: the measured size
        // (skipped for wrap_content), the layout-param size, the view's max size, then the screen
        // size. For example, an unmeasured view with width match_parent (-1) and no max width gets
        // displayMetrics.widthPixels.
        int width = params.width == ViewGroup.LayoutParams.WRAP_CONTENT ? 0 : imageView.getWidth();//获取imageview的实际宽度
        if (width <= 0) width = params.width;//获取imageview在layout中声明的宽

        if (width <= 0) width = getMaxFieldValue(imageView, "mMaxWidth");// 检查最大值
        if (width <= 0) width = displayMetrics.widthPixels;

        int height = params.height == ViewGroup.LayoutParams.WRAP_CONTENT ? 0 : imageView.getHeight();// 获取imageview的实际高度
        if (height <= 0) height = params.height;// 获取imageview在layout中声明的高

        if (height <= 0) height = getMaxFieldValue(imageView, "mMaxHeight");// 检查最大值
        if (height <= 0) height = displayMetrics.heightPixels;

        imageSize.width = width;
        imageSize.height = height;
        return imageSize;
    }

    /**
     * 显示图片
     */
    public void display(String path, final ImageView imageView) {
        // 设置图片的标签
        imageView.setTag(path);
        // Created lazily on the first display call and bound to that thread's looper, so the first
        // call must come from the thread that owns the views, normally the main thread.
        if (uiHandler == null) {
            uiHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {

                    //取得ImageTask（包含ImageView，图片，url）
                    ImageTask task = (ImageTask) msg.obj;
                    ImageView imageView = task.view;
                    Bitmap bitmap = task.bitmap;
                    String path = task.url;
                    // A view can be reused for another path. The tag set at the start of display
                    // holds the latest request, so a result for an older path is dropped instead
                    // of overwriting the newer image.
                    if (imageView.getTag().toString().equals(path)) {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            };
        }
        Bitmap bitmap = getFromCache(path);//从缓存对象中获取
        // A cache hit also goes through a handler message rather than setting the image directly,
        // so the same tag check applies and the update runs on the handler's thread.
        if (bitmap != null) {
            ImageTask task = new ImageTask();//创建imagetask
            task.bitmap = bitmap;
            task.view = imageView;
            task.url = path;
            Message message = Message.obtain();
            message.obj = task;
            uiHandler.sendMessage(message);
        } else {
            addTask(new Runnable() {
                @Override
                public void run() {
                    // Runs on a pool thread: it sizes, decodes and caches, then reads back from
                    // the cache. If an entry for this path already existed, that cached bitmap is
                    // shown rather than the new decode.
                    ImageSize size = getImageSize(imageView);
                    int reqWidth = size.width;
                    int reqHeight = size.height;
                    Bitmap bitmap = decodeSampledBitmap(path, reqWidth, reqHeight);
                    cacheBitmap(path, bitmap);
                    ImageTask imageTask = new ImageTask();
                    imageTask.bitmap = getFromCache(path);
                    imageTask.view = imageView;
                    imageTask.url = path;
                    Message message = Message.obtain();
                    message.obj = imageTask;
                    uiHandler.sendMessage(message);
                    // Returns the permit the looper thread took for this task, which lets the
                    // looper hand the next queued task to the pool.
                    taskPermits.release();
                }
            });
        }
    }

    /**
     * 执行任务的顺序
     *
     */
    public enum TaskOrder {
        /**
         * FIFO serves the oldest queued request first; LIFO serves the newest first.
         */
        FIFO, LIFO
    }

    /**
     * 封装图片，视图，以及URL的类
     */
    private class ImageTask {
        /**
         * Message payload that pairs the view and bitmap with the path they were loaded for, so
         * the UI handler can compare that path with the view's current tag.
         */
        ImageView view;
        Bitmap bitmap;
        String url;
    }

    /**
     * imagesize的封装类
     *
     */
    private class ImageSize {
        int width;
        int height;
    }
}
