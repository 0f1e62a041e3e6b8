/*
 * Lists the bound accounts stored in bind_table rows with fdstate 1, showing each row's id, token
 * and name and marking the row whose token equals the current token. The constructor loads the
 * list and reload loads it again. Each database step reopens the handle if it is closed and closes
 * it when done, so the handle is closed between steps. Tapping a row makes it current, at most
 * once per three seconds. The unbind button asks for confirmation in the shared PromptDialog,
 * deletes the row and, if it was current, promotes the first remaining row. Results go to the
 * BindCallback from setListener, which the click handlers call without a null check.
 */
package com.drarozo.authenticator.project;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarozo.authenticator.R;
import com.drarozo.authenticator.account.DataManager;
import com.drarozo.authenticator.account.SessionManager;
import com.drarozo.authenticator.data.ResultInfo;
import com.drarozo.authenticator.database.DatabaseHelper;
import com.drarozo.authenticator.utils.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class BindedUserAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    /**
     * One map per bound account, keyed "userid_binded", "usertoken_binded", "username_binded",
     * "public_key_binded" and "private_key_binded". Its size is the row count, and getView reads
     * it by position.
     */
    private ArrayList<HashMap<String, Object>> userList = null;
    /**
     * One dialog serves every unbind confirmation and every throttle notice. Each use sets its
     * listener and rebuilds the view before show.
     */
    private PromptDialog promptDialog;
    private DataManager accountManager = null;
    private DatabaseHelper dbHelper;
    private SQLiteDatabase database;
    private BindCallback listener;
    /**
     * Token of the account shown as current. getView compares it with each row's token, and
     * onConfirm compares it with the unbound token. It is never null, because a null input becomes
     * "".
     */
    private String currentToken;
    /**
     * Wall-clock millis of the last accepted row tap. It is shared by every row, so the
     * three-second throttle applies to the whole list, not to each row.
     */
    private long lastClickTime = 0;

    public BindedUserAdapter(Context context, ListView listView, DatabaseHelper openHelper, SQLiteDatabase writableDatabase,  String useridCurrent, String usertokenCurrent) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);

        // 当前区域用户信息
        this.currentToken = usertokenCurrent == null ? "" : usertokenCurrent;
        this.promptDialog = new PromptDialog(context, this.inflater, R.style.dialogE);

        this.accountManager = DataManager.getInstance();

        this.userList = new ArrayList<HashMap<String, Object>>();
        this.dbHelper = openHelper;
        this.database = writableDatabase;
        // The handle passed in may already be closed. A readable handle from the helper is enough,
        // because the constructor only queries.
        if (!this.database.isOpen()) {
            // 如果数据库未打开,则重新获得
            this.database = this.dbHelper.getReadableDatabase();
        }

        try {

            // 查询本地数据库，加载绑定用户列表
            Cursor cursor = this.database.query("bind_table", new String[] {
                    "fdid", "fdliaoid", "fdkey", "fdliaoname", "public_key", "private_key", "fdstate", "fdcurrent"
            }, "fdstate = ?", new String[] { "1" }, null, null, null, null);
            if (cursor.getCount() > 0) {
                HashMap<String, Object> bindedUser = null;
                while (cursor.moveToNext()) {
                    bindedUser = new HashMap<String, Object>();
                    bindedUser.put("userid_binded", cursor.getString(1));
                    bindedUser.put("usertoken_binded", cursor.getString(2));
                    bindedUser.put("username_binded", cursor.getString(3));
                    bindedUser.put("public_key_binded", cursor.getString(4));
                    bindedUser.put("private_key_binded", cursor.getString(5));
                    userList.add(bindedUser);
                }
            }

            cursor.close();

        } catch (Exception e) {
            // A failure part way keeps the rows already added. The finally still closes the
            // database.
            e.printStackTrace();
        } finally {
            // This also closes the handle the caller passed in, so every later step reopens it
            // through dbHelper.
            this.database.close();
        }
    }

    @Override
    public int getCount() {
        return userList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id names a different account after a reload that
        // changes the order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Only a freshly inflated row runs the findViewById lookups; a recycled convertView brings
        // its ViewHolder back through the tag.
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.binded_user_item, null);
            holder = new ViewHolder();
            holder.root = convertView.findViewById(R.id.user_binded_bg);
            holder.selectorView = convertView.findViewById(R.id.useridselector_binded);
            holder.useridView = convertView.findViewById(R.id.userid_binded);
            holder.usertokenView = convertView.findViewById(R.id.usertoken_binded);
            holder.usernameView = convertView.findViewById(R.id.username_binded);
            holder.unbindButton = convertView.findViewById(R.id.unbind_btn);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // 显示用户信息
        if (holder != null) {
            String userId = StringUtils.toSafeString(userList.get(position).get("userid_binded"));
            String userToken = StringUtils.toSafeString(userList.get(position).get("usertoken_binded"));
            String userName = StringUtils.toSafeString(userList.get(position).get("username_binded"));
            String userPub = StringUtils.toSafeString(userList.get(position).get("public_key_binded"));
            String userPri = StringUtils.toSafeString(userList.get(position).get("private_key_binded"));
            // 当前标识
            int isCurrent = 0;
            // 如果是当前区域用户,显示标识
            if (userToken.equals(this.currentToken)) {
                holder.selectorView.setBackgroundResource(R.drawable.selector);
                isCurrent = 1;
            } else {
                holder.selectorView.setBackgroundResource(android.R.color.transparent);
            }
            // textview中显示用户信息
            holder.useridView.setText(userId);
            holder.usertokenView.setText(userToken);
            holder.usernameView.setText(userName);
            // Listeners are replaced on every bind, so a recycled row always acts on the account
            // now at its position. Each listener keeps its own copies of the strings rather than
            // the map.
            holder.root.setOnClickListener(new AccountClickListener(position, userId, userToken, userName, userPub, userPri));
            holder.unbindButton.setOnClickListener(new UnbindClickListener(position, userId, userToken, isCurrent, userPub, userPri));
        }

        return convertView;
    }

    /**
     * 重新加载list view数据
     */
    public void reload() {

        // Runs the constructor's query again after emptying the list. It then takes currentToken
        // from the DataManager status before notifying, so redrawn rows get the new current mark.
        if (!this.database.isOpen()) {
            this.database = this.dbHelper.getReadableDatabase();
        }

        try {

            // The list is cleared inside the try, so a failed query leaves an empty or partial
            // list instead of the old rows.
            this.userList.clear();
            // 查询本地数据库，加载绑定用户列表
            Cursor cursor = this.database.query("bind_table", new String[] {
                    "fdid", "fdliaoid", "fdkey", "fdliaoname", "public_key", "private_key", "fdstate", "fdcurrent"
            }, "fdstate = ?", new String[] { "1" }, null, null, null, null);
            if (cursor.getCount() > 0) {
                HashMap<String, Object> bindedUser = null;
                while (cursor.moveToNext()) {
                    bindedUser = new HashMap<String, Object>();
                    bindedUser.put("userid_binded", cursor.getString(1));
                    bindedUser.put("usertoken_binded", cursor.getString(2));
                    bindedUser.put("username_binded", cursor.getString(3));
                    bindedUser.put("public_key_binded", cursor.getString(4));
                    bindedUser.put("private_key_binded", cursor.getString(5));
                    userList.add(bindedUser);
                }
            }

            cursor.close();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.database.close();
        }
        // 获取最新的session信息并显示
        ResultInfo resultInfo = this.accountManager.getStatusInfo();

        // Only the token decides the current mark. A null token becomes "".
        this.currentToken = resultInfo.getToken() == null ? "" : resultInfo.getToken();

        this.notifyDataSetChanged();
    }

    /**
     * 显示用户信息的ViewHolder
     * 各个属性也分别主要是各个最终显示列表所需要的组件
     */
    public static final class ViewHolder {
        public RelativeLayout root;
        public TextView selectorView;
        public TextView useridView;
        public TextView usertokenView;
        public TextView usernameView;
        public ImageButton unbindButton;
    }

    /**
     * 解绑按钮的点击回调
     */
    private class UnbindClickListener implements View.OnClickListener {

        private String userId;
        private String token;
        private String user_public_key;
        private String user_private_key;

        /**
         * Keeps the account's id, token and keys for the confirm step, which runs later from the
         * dialog.
         */
        public UnbindClickListener(int position, String userId, String token, int isCurrent, String pubkey, String seed) {
            this.userId = userId;
            this.token = token;
            this.user_public_key = pubkey;
            this.user_private_key = seed;
        }

        @Override
        public void onClick(View v) {
            // The confirm listener is set before buildView, because buildView hands the buttons to
            // whichever listener is set. The shared dialog may still hold a listener from an
            // earlier use.
            promptDialog.setListener(new UnbindConfirmListener());
            // Html.fromHtml turns the font tag into styling, so the account id shows in red inside
            // the question.
            promptDialog.buildView(R.layout.prompt_grade, null, Html.fromHtml("您确定要对聊号[<font color='red'>" + this.userId + "</font>]进行手机令牌解绑?"));
            promptDialog.show();
        }

        /**
         * 解绑确认提示回调
         */
        private class UnbindConfirmListener implements PromptDialog.PromptListener {

            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm() {
                // While the session state is 0, nothing is deleted and the list is not reloaded;
                // only onNotLoggedIn is called.
                if (SessionManager.getInstance().getState() == 0) {
                    // 返回当前session已过期通知
                    listener.onNotLoggedIn();
                } else {

                    // 从本地数据库删除指定用户
                    if (!database.isOpen()) {
                        database = dbHelper.getWritableDatabase();
                    }

                    try {
                        // The delete matches on token alone, so every row with this fdkey is
                        // removed, whatever its fdstate.
                        database.delete("bind_table", "fdkey = ?", new String[] { token });
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        database.close();
                    }

                    // 如果解绑的是当前用户,要重新刷新头部用户信息
                    if (token.equals(currentToken)) {
                        // 设置第一个用户为当前用户
                        if (!database.isOpen()) {
                            database = dbHelper.getWritableDatabase();
                        }

                        try {
                            // The transaction commits the flag reset and the promotion together.
                            // If anything throws, endTransaction runs without
                            // setTransactionSuccessful and both are rolled back. The status edits
                            // and listener calls below are not undone by that rollback.
                            database.beginTransaction();

                            // 更新数据库中所有用户的当前状态
                            ContentValues updateCurrent0 = new ContentValues();
                            updateCurrent0.put("fdcurrent", 0);
                            // A null where clause clears fdcurrent on every row, including rows
                            // whose fdstate is not 1.
                            database.update("bind_table", updateCurrent0, null, null);
                            // 重新查询出第一个绑定用户设置为当前用户
                            Cursor cursor = database.query("bind_table", new String[] {
                                "fdid", "fdliaoid", "fdkey", "fdliaoname", "public_key", "private_key",
                                "fdstate", "fdcurrent"
                            }, "fdstate = ?", new String[] { "1" }, null, null, null, null);
                            if (cursor.getCount() > 0) {
                                // The query has no ORDER BY, so the new current row is whichever
                                // row SQLite returns first. For example, after the current row C
                                // is deleted with A and B left, the first of those returned takes
                                // over.
                                if (cursor.moveToFirst()) {
                                    String new_userid_binded = cursor.getString(1);
                                    String new_usertoken_binded = cursor.getString(2);
                                    String new_username_binded = cursor.getString(3);
                                    String new_pubkey_binded = cursor.getString(4);
                                    String new_seed_binded = cursor.getString(5);

                                    // 设置当前绑定状态更新数据库标识
                                    ContentValues updateCurrent = new ContentValues();
                                    updateCurrent.put("fdstate", 1);
                                    updateCurrent.put("fdcurrent", 1);
                                    database.update("bind_table", updateCurrent, "fdkey = ?", new String[] { new_usertoken_binded });

                                    // 设定头部区域的用户信息
                                    ResultInfo statusInfo = accountManager.getStatusInfo();
                                    // The status object from DataManager is changed in place, so
                                    // anything holding it sees the new account at once. The public
                                    // key goes into setSecret and the private key into setSeed.
                                    statusInfo.setResult(2000);
                                    statusInfo.setUserId(new_userid_binded);
                                    statusInfo.setToken(new_usertoken_binded);
                                    statusInfo.setUsername(new_username_binded);
                                    statusInfo.setSecret(new_pubkey_binded);
                                    statusInfo.setSeed(new_seed_binded);
                                    statusInfo.setChanged(1);

                                    // 因解绑后自动切换到了第一个用户,通知当前用户已切换
                                    listener.onUnbindCurrentSwitched(token, userId, "unbundling", new_userid_binded, new_usertoken_binded, user_public_key, user_private_key);
                                }
                            } else {
                                // 已无绑定用户,清除显示内容
                                ResultInfo statusInfo = accountManager.getStatusInfo();
                                // No bound rows remain, so the header fields are blanked.
                                statusInfo.setResult(2000);
                                statusInfo.setUserId("");
                                statusInfo.setUsername("");
                                statusInfo.setToken("");
                                statusInfo.setSecret("");
                                statusInfo.setSeed("");
                                statusInfo.setChanged(1);
                                // With no account left to take over, onUnbound is called here
                                // instead of onUnbindCurrentSwitched.
                                listener.onUnbound(token, userId, user_public_key, user_private_key);
                            }

                            cursor.close();

                            database.setTransactionSuccessful();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            database.endTransaction();
                            database.close();
                        }
                    } else {
                        //其它用户解绑后刷新显示
                        listener.onUnbound(token, userId, user_public_key, user_private_key);
                    }
                    // 刷新显示
                    reload();
                }
            }

            @Override
            public void onButtonsReady(Button cancelButton, Button okButton) {
            }
        }
    }

    /**
     * 点击用户条目的回调
     */
    private class AccountClickListener implements View.OnClickListener {

        private String userId;
        private String token;
        private String username;
        private String user_public_key;
        private String user_private_key;

        public AccountClickListener(int position, String userId, String token, String username, String pubkey, String seed) {
            this.userId = userId;
            this.token = token;
            this.username = username;
            this.user_public_key = pubkey;
            this.user_private_key = seed;
        }

        @Override
        public void onClick(View v) {
            Calendar calendar = Calendar.getInstance();
            // 获取当前系统时间,毫秒为单位
            long clickTime = calendar.getTimeInMillis();
            // A tap within 3000 ms of the last accepted tap gets only the notice. With
            // lastClickTime at 10000, a tap at 12500 is refused and one at 13001 goes through.
            // Refused taps do not move lastClickTime, and the first tap always passes because
            // lastClickTime starts at 0.
            if ((clickTime - lastClickTime) > 3000) {
                lastClickTime = clickTime;
                // 当前session正常状态,更新session中使用用户信息
                if (SessionManager.getInstance().getState() == 1) {
                    if (database == null || !database.isOpen()) {
                        database = dbHelper.getWritableDatabase();
                    }
                    try {
                        database.beginTransaction();

                        // 更新数据库中所有用户的当前状态
                        ContentValues updateCurrent0 = new ContentValues();
                        updateCurrent0.put("fdcurrent", 0);
                        // All fdcurrent flags are cleared and then the tapped token's rows are
                        // set, inside one transaction. Neither change is kept unless both succeed.
                        database.update("bind_table", updateCurrent0, null, null);
                        // 设置当前用户为当前使用用户
                        ContentValues cv = new ContentValues();
                        cv.put("fdliaoid", userId);
                        cv.put("fdkey", token);
                        cv.put("fdliaoname", username);
                        cv.put("fdstate", 1);
                        cv.put("fdcurrent", 1);
                        // This also rewrites the row's id, name and fdstate from the values the
                        // list was showing.
                        database.update("bind_table", cv, "fdkey = ?", new String[] { this.token });

                        // 直接更新管理器中session的账号信息
                        ResultInfo statusInfo = DataManager.getInstance().getStatusInfo();
                        // Unlike the unbind path, which sets 2000, this sets the result to 121.
                        // The public key again goes into setSecret and the private key into
                        // setSeed.
                        statusInfo.setResult(121);
                        statusInfo.setUserId(userId);
                        statusInfo.setToken(token);
                        statusInfo.setUsername(username);
                        statusInfo.setSecret(user_public_key);
                        statusInfo.setSeed(user_private_key);
                        statusInfo.setChanged(1);

                        database.setTransactionSuccessful();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        database.endTransaction();
                        database.close();
                        // The helper is closed as well. Later steps reopen the handle through
                        // getWritableDatabase or getReadableDatabase.
                        dbHelper.close();
                    }
                }
                // 通知监听者用户已改变
                listener.onAccountChanged(this.token, this.userId, this.username, "changeAcc");
            } else {
                // Clearing the listener means dismissing this notice reaches no leftover unbind
                // listener.
                promptDialog.setListener(null);
                promptDialog.buildView(R.layout.prompt_normal, null, "您的操作过于频繁,请休息一会...");
                promptDialog.show();
            }
        }
    }

    public final void setListener(BindCallback listener) {
        this.listener = listener;
    }

    /**
     * 账号发生变化的回调接口
     */
    public interface BindCallback {
        /**
         * 点击了账号的回调方法
         * @param token 点击的账号令牌
         * @param userid 点击的账号编号
         * @param username 点击的账号名称
         * @param action 操作
         */
        void onAccountChanged(String token, String userid, String username, String action);

        /**
         * 解绑账号之后的回调方法
         * @param token 解绑的账号令牌
         * @param userid 解绑的账号编号
         * @param pubkey 用户公钥
         * @param prikey 用户私钥
         */
        void onUnbound(String token, String userid, String pubkey, String prikey);

        /**
         * session已过期,提醒去登录
         */
        void onNotLoggedIn();

        /**
         * 因解绑,current已切换到其它用户
         * @param oldToken 解绑的账号令牌
         * @param olduserId 解绑的账号编号
         * @param action 操作
         * @param currentuserId 新的当前账号编号
         * @param currentToken 新的当前账号令牌
         * @param pubkey 解绑账号的公钥
         * @param prikey 解绑账号的私钥
         */
        void onUnbindCurrentSwitched(String oldToken, String olduserId, String action, String currentuserId, String currentToken, String pubkey, String prikey);
    }
}
