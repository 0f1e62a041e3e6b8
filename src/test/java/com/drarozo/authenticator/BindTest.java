/*
 * Binds an account three ways and checks both the database and the screen: from a fed camera
 * preview frame, from a QR picture picked in the gallery, and as a second account added from
 * account management. Every path ends the same way: the scan or gallery screen finishes with a
 * code, the portal starts Auth_Loading, and once that finishes its result is handed back to the
 * portal before bind_table is read. The static helpers qr, chooseSource, rows and
 * MediaStoreProvider are also used by other test classes. rows flattens bind_table into strings
 * ordered by fdid, so index 0 is always the earliest bound account.
 */
package com.drarozo.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import com.drarozo.authenticator.database.DatabaseHelper;
import com.drarozo.authenticator.project.Auth_Loading;
import com.drarozo.authenticator.project.Auth_Portal_FragmentActivity;
import com.drarozo.authenticator.project.CaptureActivity;
import com.drarozo.authenticator.project.DiskImageSingleCacheActvity;
import com.drarozo.authenticator.qrcode.camera.CameraManager;
import com.drarozo.authenticator.account.DataManager;
import com.drarozo.authenticator.utils.TokenUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 4 and 5: binding an account by camera scan and by a QR picture from the gallery. */
@RunWith(RobolectricTestRunner.class)
public class BindTest extends AppHarness {

    /**
     * ZXing scales the code to exactly size by size pixels, margin included, so get(x, y) is
     * defined for every x and y from 0 to size - 1.
     */
    static BitMatrix qr(String text, int size) throws Exception {
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
    }

    /** 账号安全: tick the agreement, press the send button and pick the given source. */
    static void chooseSource(Auth_Portal_FragmentActivity portal, String source) {
        // The agreement must be ticked first, otherwise the press only shows the policy tip and no
        // source dialog opens.
        portal.<android.widget.CheckBox>findViewById(R.id.verify_cb_agree).setChecked(true);
        portal.findViewById(R.id.send_message_btn).performClick();
        click(windowOf(dialog()), source);
    }

    /** The bound row of bind_table: fdliaoid, fdkey, fdliaoname, public_key, private_key, fdstate, fdcurrent. */
    static String[] rows(String where) {
        SQLiteDatabase db = new DatabaseHelper(org.robolectric.RuntimeEnvironment.getApplication()).getReadableDatabase();
        try (Cursor c = db.query("bind_table", new String[]{"fdliaoid", "fdkey", "fdliaoname", "public_key",
                "private_key", "fdstate", "fdcurrent"}, where, null, null, null, "fdid")) {
            // An empty table gives an empty array, which the error tests use to show nothing was
            // bound.
            String[] rows = new String[c.getCount()];
            while (c.moveToNext()) {
                // The two key columns are reduced to whether they are non-empty, so a row compares
                // as text, e.g. "a*****6|<key>|爱丽丝|true|true|1|1", without knowing the generated
                // keys.
                rows[c.getPosition()] = c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|"
                        + (c.getString(3).length() > 0) + "|" + (c.getString(4).length() > 0) + "|" + c.getInt(5)
                        + "|" + c.getInt(6);
            }
            return rows;
        }
    }

    private static void assertBoundAndShown(Auth_Portal_FragmentActivity portal) {
        // The expected fdkey is computed with the same GenerateToken call and the plain account
        // id.
        String key = GenerateToken.crypto("alice2046", 10);
        String[] rows = rows(null);
        assertEquals(1, rows.length);
        assertEquals("a*****6|" + key + "|爱丽丝|true|true|1|1", rows[0]);
        TabHost tabs = portal.findViewById(android.R.id.tabhost);
        // Tab 0 is the page that holds the digit images and the account label.
        tabs.setCurrentTab(0);
        // The stored server time offset feeds expected, so the digits are compared with the
        // server's clock rather than the local one.
        long offset = DataManager.getInstance().getStatusInfo().getLocalMissServerTime();
        waitUntil("digits", 5, () -> DynamicPasswordTest.shown(portal).equals(DynamicPasswordTest.expected(offset)));
        assertEquals("爱丽丝(a*****6)", portal.<TextView>findViewById(R.id.userid_dynamic).getText().toString());
    }

    @Test
    public void bindByCameraScan() throws Exception {
        Auth_Portal_FragmentActivity portal = mainScreen();
        chooseSource(portal, "拍照");
        CaptureActivity capture = follow(portal, CaptureActivity.class);
        SurfaceView preview = capture.findViewById(R.id.preview_view);
        SurfaceHolder holder = preview.getHolder();
        // Robolectric never creates the preview surface itself, so each registered callback is
        // told by hand, which lets the capture screen open the camera.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // The Camera is read from CameraManager's private field so the test can push a frame
        // through the same object the screen opened.
        Camera camera = (Camera) get(CameraManager.get(), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The code is sized to the preview's shorter side so it fits inside the frame.
        BitMatrix code = qr("BIND-7Q2M9X", Math.min(size.width, size.height));
        // A default preview frame is NV21: width times height luminance bytes followed by half as
        // many chroma bytes; for example 640x480 gives 307200 + 153600 = 460800 bytes. The chroma
        // part is left zero.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Pixels past the code's edge count as white, so the code sits in the top-left
                // corner on a white field.
                boolean black = x < code.getWidth() && y < code.getHeight() && code.get(x, y);
                // Only luminance is written: 0 for a dark module, 255 for light; the cast to byte
                // keeps the bit pattern.
                frame[y * size.width + x] = (byte) (black ? 0 : 255);
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        // Idling the main looper lets the decoded result, posted from the decode path, reach the
        // capture screen before the checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(capture.isFinishing());
        // Result code 101 with a "code" extra is what the portal treats as a scanned bind code.
        assertEquals(101, shadowOf(capture).getResultCode());
        assertEquals("BIND-7Q2M9X", shadowOf(capture).getResultIntent().getStringExtra("code"));
        returnResult(portal, capture);

        Auth_Loading loading = follow(portal, Auth_Loading.class);
        // The first account is bound with the "RegistPsd" action.
        assertEquals("RegistPsd", loading.getIntent().getAction());
        waitUntil("binding", 10, loading::isFinishing);
        returnResult(portal, loading);
        assertBoundAndShown(portal);
    }

    /** The device's media store: rows whose _data point at the pictures the test wrote. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Empty by default, so a test that sets nothing gets an empty cursor and no pictures.
         */
        static File[] pictures = new File[0];
        /** While set and not counted down, the media store's query waits, as a slow scan does. */
        static java.util.concurrent.CountDownLatch busy;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            try {
                // With busy unset, the query answers at once; when set, the calling thread waits
                // for countDown.
                if (busy != null) busy.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            // Only the DATA column is served, and projection, selection and sort order are
            // ignored, so any ordering the gallery shows comes from the app.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            for (File picture : pictures) {
                cursor.addRow(new Object[]{picture.getPath()});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void bindFromGalleryPicture() throws Exception {
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        camera.mkdirs();
        // The image is the same 300 pixels as the matrix, so each module pixel maps to one image
        // pixel with black on white.
        BitMatrix code = qr("BIND-7Q2M9X", 300);
        BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                image.setRGB(x, y, code.get(x, y) ? 0x000000 : 0xffffff);
            }
        }
        File qrPicture = new File(camera, "qr.png");
        ImageIO.write(image, "png", qrPicture);
        File plain = new File(camera, "plain.jpg");
        // A plain all-black picture with no code in it, used to reach the not-recognised branch.
        ImageIO.write(new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB), "jpg", plain);
        // The QR picture is dated 60 s back so that, sorted newest first, it lands at index 1
        // behind the plain picture.
        qrPicture.setLastModified(System.currentTimeMillis() - 60000);
        MediaStoreProvider.pictures = new File[]{plain, qrPicture};
        // Registering under MediaStore.AUTHORITY sends the app's media queries to this provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);

        Auth_Portal_FragmentActivity portal = mainScreen();
        chooseSource(portal, "相册");
        DiskImageSingleCacheActvity gallery = follow(portal, DiskImageSingleCacheActvity.class);
        GridView grid = gallery.findViewById(R.id.photo_selector_gv_gridlist);
        waitUntil("pictures", 5, () -> grid.getAdapter() != null);
        assertEquals(2, grid.getAdapter().getCount());

        gallery.findViewById(R.id.photo_selector_btn_memu).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        ListView folders = popup.getContentView().findViewById(R.id.imagegrid_dirlist_lv_dirlist);
        String folder = textOf(folders.getAdapter().getView(0, null, folders));
        assertEquals("/Camera\n2张\n", folder);

        // newest first: the plain picture, then the QR picture
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.imagegrid_item_single_iv_default).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // An unreadable picture shows the not-recognised dialog and leaves the gallery open for
        // another choice.
        assertTrue(textOf(windowOf(dialog())).contains("未能识别二维码图片"));
        assertTrue(!gallery.isFinishing());
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.imagegrid_item_single_iv_default).performClick();
        // Choosing the QR picture closes the gallery with the decoded code as its result.
        assertTrue(gallery.isFinishing());
        returnResult(portal, gallery);
        Auth_Loading loading = follow(portal, Auth_Loading.class);
        waitUntil("binding", 10, loading::isFinishing);
        returnResult(portal, loading);
        assertBoundAndShown(portal);
    }

    @Test
    public void secondAccountFromAccountManagement() {
        Auth_Portal_FragmentActivity portal = mainScreen();
        bind(portal, "BIND-7Q2M9X");
        MorePagesTest.more(portal);
        click(portal.findViewById(R.id.auth_portal_other_framelayout), "账号管理");
        // The agreement box is ticked again before adding, as the send button requires.
        portal.<android.widget.CheckBox>findViewById(R.id.verify_cb_agree).setChecked(true);
        click(portal.findViewById(R.id.auth_portal_other_framelayout), "添加绑定账号");
        click(windowOf(dialog()), "拍照");
        // The capture screen is not run; its started intent is answered directly with result 101
        // and a second code.
        android.content.Intent scan = shadowOf(portal).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(portal).receiveResult(scan, 101, new android.content.Intent().putExtra("code", "BIND-3K8P1Z"));
        Auth_Loading loading = follow(portal, Auth_Loading.class);
        // An account added from account management uses the "RegistPsd4BindedUser" action instead
        // of "RegistPsd".
        assertEquals("RegistPsd4BindedUser", loading.getIntent().getAction());
        waitUntil("binding", 10, loading::isFinishing);
        returnResult(portal, loading);
        String[] rows = rows(null);
        assertEquals(2, rows.length);
        // The first account stays bound (fdstate 1) but is no longer current (fdcurrent 0); the
        // new one becomes current.
        assertTrue(rows[0].endsWith("|1|0"));
        assertEquals("b*****9|" + TokenUtils.encryptShort("bob1999") + "|鲍勃|true|true|1|1", rows[1]);
        ListView list = portal.findViewById(R.id.has_registpsd);
        // The account list's adapter holds one item more than the two bound accounts.
        assertEquals(2 + 1, list.getAdapter().getCount());
    }
}
