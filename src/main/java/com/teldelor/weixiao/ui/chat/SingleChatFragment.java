/*
 * Runs a one-to-one chat screen inside the host chat activity: it loads the other user's profile
 * over the network, stores their nickname and avatar in a local ChatDatabase, and shows the
 * conversation through SingleMessageAdapter. Older history is paged in from the chat SDK's store,
 * 20 messages at a time, by pull-to-refresh or by scrolling to the top. Text, camera or gallery
 * images, and press-and-hold voice clips are sent through the SDK and inserted into the same
 * conversation, which the adapter reads. initData must run after initView, because it calls
 * setData, setListener and onConversationInit in that order on views that initView has already
 * found. Activity results for the camera, gallery and message-menu requests reach this fragment
 * through a listener registered on the host activity.
 */
package com.teldelor.weixiao.ui.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.teldelor.weixiao.R;
import com.teldelor.weixiao.callback.SingleVoicePlayClickListener;
import com.teldelor.weixiao.config.CacheType;
import com.teldelor.weixiao.config.Constant;
import com.teldelor.weixiao.config.RequesPath;
import com.teldelor.weixiao.db.ChatDatabase;
import com.teldelor.weixiao.domian.ChatInfoBean;
import com.teldelor.weixiao.domian.OtherInfoBean;
import com.teldelor.weixiao.event.RequesCode;
import com.teldelor.weixiao.event.SomeDrawable;
import com.teldelor.weixiao.event.im.ChatEvent;
import com.teldelor.weixiao.https.NetUtils;
import com.teldelor.weixiao.ui.LoginActivity;
import com.teldelor.weixiao.utils.CommonUtils;
import com.teldelor.weixiao.utils.L;
import com.teldelor.weixiao.utils.ParseUtils;
import com.teldelor.weixiao.utils.SetPublicParam;
import com.teldelor.weixiao.utils.T;
import com.hyphenate.EMConnectionListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chat.EMVoiceMessageBody;
import com.hyphenate.util.PathUtil;
import com.hyphenate.util.VoiceRecorder;
import com.rockerhieu.emojicon.EmojiconEditText;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Depends on the host chatActivity from BaseChatFragment for chatUserId, ll_face_container and
 * result routing. The constant interfaces it implements supply shared names. The emoji click and
 * backspace callbacks have empty bodies here.
 */
public class SingleChatFragment extends BaseChatFragment implements RequesPath, CacheType, EmojiconGridFragment.OnEmojiconClickedListener, EmojiconsFragment.OnEmojiconBackspaceClickedListener, Constant {
    public static final String OPEN_CHAT_MENU = "com.open.chat.menu";
    public static final String SEND_OTHER_MESSAGE = "com.send.first.message";
    private static final String TAG = SingleChatFragment.class.getSimpleName();


    private ImageView iv_back;
    private TextView tv_title;
    private ImageButton ib_chat_yuyin;
    private ImageButton ib_chat_key;
    public EmojiconEditText ed_chat;
    private ListView list_chat;
    private ImageButton ib_chat_face;
    private TextView tv_send;
    private LinearLayout ll_biaoqing;
    private LinearLayout ll_zhaoxiangguan;
    private LinearLayout ll_xiangce;
    private LinearLayout btn_yuyin;
    private LinearLayout more;
    private LinearLayout ll_hongbao;
    private SingleMessageAdapter adapter;
    private LinearLayout ll_more_picture;
    private LinearLayout rl_message;
    private WindowManager windowManager;
    private Display display;
    private int screenWidth;

    private View recordingContainer;
    private ImageView micImage;
    private TextView recordingHint;
    /**
     * Built in initData with micImageHandler. The handler uses the what field of each message it
     * receives to choose a frame from micImages.
     */
    private VoiceRecorder voiceRecorder;
    private Drawable[] micImages;
    private ImageView my_right_dot;
    private ImageView my_left_dot;
    /**
     * Acquired on ACTION_DOWN of the voice button and released on UP or on any other action. Every
     * release is guarded by isHeld, so an extra release cannot happen.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Copied from chatActivity.chatUserId in setData. A request-code-4 result can replace it
     * later. Every send, the recorder file name and the adapter key off it.
     */
    private String toChatUsername;
    private EMConversation conversation;
    private File cameraFile;
    /**
     * When true, each voice message gets the em_robot_message attribute set to true before it is
     * sent.
     */
    public boolean isRobot;
    InputMethodManager imm;
    private Dialog dialog;
    private AlertDialog.Builder pd;
    private String token;
    /**
     * The common request parameters built with the token, plus user_id for the profile request.
     */
    private HashMap<String, String> map;
    private NetUtils mNetUtils;
    /**
     * Stays null until the profile response parses. sendHongbao and getmOtherInfo callers must
     * allow for that.
     */
    private OtherInfoBean mOtherInfo;
    private SwipeRefreshLayout chat_swipe_layout;
    private ViewPager viewpager;
    private ImageView iv_bg;

    private ClipboardManager clipboard;
    /**
     * setData sets this to 1. Value 1 enables history loading. In sendVoice, 2 and 3 switch the
     * message to group or chat-room type.
     */
    private int chatType;
    /**
     * Guards the scroll loader so a second idle event at the top does not start another page while
     * one is loading.
     */
    private boolean isloading;

    /**
     * A page that comes back with fewer than 20 messages means the start of the history was
     * reached, and haveMoreData is cleared.
     */
    private final int pagesize = 20;
    /**
     * isPictureOpen and isMoreOpen record which bottom panel is open. The toggles read them before
     * flipping them, and closeMoreInfo resets both.
     */
    private boolean isPictureOpen = false;
    private boolean isFirstInto = false;
    private boolean isMoreOpen = false;
    private int mCurrentPosition;

    public OtherInfoBean getmOtherInfo() {
        return mOtherInfo;
    }

    private ChatDatabase database;
    private InputMethodManager manager;

    private SendMessageBroadcastReceiver sendReceiver;


    /**
     * Needs the profile from the user-info response. It passes uid (as a string), avatar and
     * nickname to ExceptionalActivity. Before the profile arrives, it only shows a wait prompt.
     */
    private void sendHongbao() {
        if (mOtherInfo != null && mOtherInfo.data != null) {
            Intent intent = new Intent(chatActivity, ExceptionalActivity.class);
            intent.putExtra("TOUID", "" + mOtherInfo.data.uid);
            intent.putExtra("TOAVATAR", mOtherInfo.data.avatar);
            intent.putExtra("TONICKNAME", mOtherInfo.data.nickname);
            startActivity(intent);
        } else {
            T.showCenter("请稍后");
        }
    }

    /**
     * The emoji panel lives in the activity's ll_face_container, outside this fragment's layout.
     * The picture row is closed first, so only one of the two can be visible.
     */
    private void showEmojicon() {
        ll_more_picture.setVisibility(View.GONE);
        isPictureOpen = false;
        chatActivity.ll_face_container.setVisibility(View.VISIBLE);
    }

    private void hideEmojicon() {
        chatActivity.ll_face_container.setVisibility(View.GONE);
    }

    private void setEmojiconFragment(boolean b) {
    }

    /**
     * Toggles the extra-actions panel. The branch is chosen by the old isMoreOpen and the flag is
     * flipped last. Opening it also closes the picture flag, voice mode and emojis.
     */
    private void openAndCloseCmd() {
        if (!isMoreOpen) {
            isPictureOpen = false;
            more.setVisibility(View.VISIBLE);
            ll_more_picture.setVisibility(View.GONE);
            hideYuyin();
            hideEmojicon();
        } else {
            more.setVisibility(View.GONE);
            ib_chat_face.setImageResource(R.mipmap.open_more);
        }
        refreshUIWithNewMessage();
        isMoreOpen = !isMoreOpen;
    }

    /**
     * Called from the ib_chat_face button. Closed to open: isPictureOpen goes false to true and
     * shows both `more` and the picture row. Open to closed: hides `more` and restores the
     * open_more icon. In both cases the list is then scrolled to the last message.
     */
    private void openPictureAndCloseView() {
        if (!isPictureOpen) {
            isMoreOpen = false;
            more.setVisibility(View.VISIBLE);
            ll_more_picture.setVisibility(View.VISIBLE);
            hideYuyin();
            hideEmojicon();
        } else {
            more.setVisibility(View.GONE);
            ib_chat_face.setImageResource(R.mipmap.open_more);
        }
        refreshUIWithNewMessage();
        isPictureOpen = !isPictureOpen;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // adapter is null until initData has created it, so the first resume before that skips the
        // refresh.
        if (adapter != null)
            adapter.refresh();
        isFirstInto = true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Acts only when the voice button is visible, switching the input row back to text mode.
     * Otherwise it changes nothing.
     */
    private void hideYuyin() {
        if (btn_yuyin.getVisibility() == View.VISIBLE) {
            btn_yuyin.setVisibility(View.GONE);
            ib_chat_key.setVisibility(View.GONE);
            ib_chat_yuyin.setVisibility(View.VISIBLE);
            ed_chat.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets both panel flags, so the next tap on ib_chat_face takes the opening branch.
     */
    private void closeMoreInfo() {
        isPictureOpen = false;
        isMoreOpen = false;
        ib_chat_face.setImageResource(R.mipmap.open_more);
        more.setVisibility(View.GONE);
    }

    public void selectPicFromLocal() {
        Intent intent;
        if (Build.VERSION.SDK_INT < 19) {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
        } else {
            intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }
        chatActivity.startActivityForResult(intent, 19);
    }

    @Override
    public View initView() {

        View view = View.inflate(chatActivity, R.layout.fragment_single_chat, null);
        iv_back = (ImageView) view.findViewById(R.id.iv_back);
        ib_chat_yuyin = (ImageButton) view.findViewById(R.id.ib_chat_yuyin);
        ib_chat_key = (ImageButton) view.findViewById(R.id.ib_chat_key);
        ib_chat_face = (ImageButton) view.findViewById(R.id.ib_chat_face);
        list_chat = (ListView) view.findViewById(R.id.list_chat);
        ed_chat = (EmojiconEditText) view.findViewById(R.id.ed_chat);
        ll_biaoqing = (LinearLayout) view.findViewById(R.id.ll_biaoqing);
        ll_hongbao = (LinearLayout) view.findViewById(R.id.ll_hongbao);
        ll_zhaoxiangguan = (LinearLayout) view.findViewById(R.id.ll_zhaoxiangguan);
        ll_xiangce = (LinearLayout) view.findViewById(R.id.ll_xiangce);
        ll_more_picture = (LinearLayout) view.findViewById(R.id.ll_more_picture);
        rl_message = (LinearLayout) view.findViewById(R.id.rl_message);
        more = (LinearLayout) view.findViewById(R.id.more);
        viewpager = (ViewPager) view.findViewById(R.id.viewpager);
        tv_title = (TextView) view.findViewById(R.id.tv_title);
        tv_send = (TextView) view.findViewById(R.id.tv_send);
        btn_yuyin = (LinearLayout) view.findViewById(R.id.btn_yuyin);
        chat_swipe_layout = (SwipeRefreshLayout) view.findViewById(R.id.chat_swipe_layout);
        recordingContainer = view.findViewById(R.id.recording_container);
        micImage = (ImageView) view.findViewById(R.id.mic_image);
        recordingHint = (TextView) view.findViewById(R.id.recording_hint);
        iv_bg = (ImageView) view.findViewById(R.id.iv_bg);
        return view;
    }

    private void showEditText() {
        btn_yuyin.setVisibility(View.GONE);
        ib_chat_key.setVisibility(View.GONE);
        ib_chat_yuyin.setVisibility(View.VISIBLE);
        ed_chat.setVisibility(View.VISIBLE);
    }

    /**
     * Switches to hold-to-talk mode. It hides the keyboard from the edit field, the voice button
     * and the tapped view, and closes the more panel, so no input surface stays open.
     */
    private void showYuyin(View v) {
        btn_yuyin.setVisibility(View.VISIBLE);
        ib_chat_key.setVisibility(View.VISIBLE);
        ib_chat_yuyin.setVisibility(View.GONE);
        ed_chat.setVisibility(View.GONE);
        hideKeyboard(ed_chat);
        hideKeyboard(btn_yuyin);
        closeMoreInfo();
        hideKeyboard(v);
    }

    /**
     * The order matters. The token must exist before setData builds request parameters, and
     * mNetUtils must exist before setData sends the profile request. setData must set
     * toChatUsername before onConversationInit opens the conversation for it.
     */
    @Override
    public void initData() {
        super.initData();
        token = RequesCode.getToken();

        myConnectionListener = new MyConnectionListener();

        mNetUtils = new NetUtils(chatActivity);
        setData();
        setListener();
        onConversationInit();
        // Nine frames, index 0 to 8. micImageHandler clamps larger indexes to 8.
        micImages = new Drawable[]{getResources().getDrawable(R.mipmap.record_animate_01),
                getResources().getDrawable(R.mipmap.record_animate_02), getResources().getDrawable(R.mipmap.record_animate_03),
                getResources().getDrawable(R.mipmap.record_animate_04), getResources().getDrawable(R.mipmap.record_animate_05),
                getResources().getDrawable(R.mipmap.record_animate_06), getResources().getDrawable(R.mipmap.record_animate_07),
                getResources().getDrawable(R.mipmap.record_animate_08), getResources().getDrawable(R.mipmap.record_animate_09)};

        clipboard = (ClipboardManager) chatActivity.getSystemService(chatActivity.CLIPBOARD_SERVICE);
        voiceRecorder = new VoiceRecorder(micImageHandler);
        btn_yuyin.setOnTouchListener(new PressToSpeakListen());
        wakeLock = ((PowerManager) chatActivity.getSystemService(chatActivity.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "chatapp");
    }

    public SingleMessageAdapter getAdapter() {
        return adapter;
    }

    public String getToChatUsername() {
        // Falls back to "1000" while setData has not yet assigned the chat id.
        return toChatUsername != null ? toChatUsername : "1000";
    }

    /**
     * Reads the peer id from the activity and sends the profile request. It also sizes image
     * bubbles through the static SingleMessageAdapter.maxHW, which every adapter instance shares.
     */
    private void setData() {
        database = new ChatDatabase(chatActivity);
        if (mOtherInfo != null) {
            if (mOtherInfo.data != null) {
                tv_title.setText(mOtherInfo.data.nickname);


            }
        }
        iv_back.setVisibility(View.VISIBLE);
        imm = (InputMethodManager) chatActivity.getSystemService(chatActivity.INPUT_METHOD_SERVICE);
        chatType = 1;
        toChatUsername = chatActivity.chatUserId;
        // For this id, the text and voice input row rl_message is hidden.
        if ("1000".equals(toChatUsername)) {
            rl_message.setVisibility(View.GONE);
        }
        // The response comes back through mOnResponseNetFinishListener, which compares the URL and
        // parses it into mOtherInfo.
        map = SetPublicParam.getInstance().setSomeParam(chatActivity, token);
        map.put("user_id", toChatUsername);
        mNetUtils.requestHttpClient("https://api.chatapp.example/user/user/info", map);
        adapter = new SingleMessageAdapter(chatActivity, toChatUsername, chatType, this);
        tv_title.setVisibility(View.VISIBLE);
        windowManager = chatActivity.getWindowManager();
        display = windowManager.getDefaultDisplay();
        screenWidth = display.getWidth();
        // Half the screen width after two 15dp margins. Example: width 1080 at density 3 gives
        // dip2px 45, so (1080 - 90) / 2 = 495 pixels.
        SingleMessageAdapter.maxHW = (screenWidth - CommonUtils.dip2px(chatActivity, 15.0F) * 2) / 2;
        DisplayMetrics metric = new DisplayMetrics();
        chatActivity.getWindowManager().getDefaultDisplay().getMetrics(metric);
    }

    public ListView getListView() {
        return list_chat;
    }

    /**
     * 设置监听
     *
     */
    private void setListener() {

        // Every button shares mOnClickListener, which tells them apart by view id.
        iv_back.setOnClickListener(mOnClickListener);
        ib_chat_face.setOnClickListener(mOnClickListener);
        ll_biaoqing.setOnClickListener(mOnClickListener);
        ll_hongbao.setOnClickListener(mOnClickListener);
        ib_chat_key.setOnClickListener(mOnClickListener);
        ib_chat_yuyin.setOnClickListener(mOnClickListener);
        ll_zhaoxiangguan.setOnClickListener(mOnClickListener);
        ll_xiangce.setOnClickListener(mOnClickListener);
        tv_send.setOnClickListener(mOnClickListener);


        // The activity forwards its onActivityResult data here, so the camera (18), gallery (19),
        // message menu (3) and request 4 results reach ResultSucceed.
        chatActivity.setSingleOnActivityResultListen(mOnSingleOnActivityResultListen);
        mNetUtils.setOnResponseNetFinishListener(mOnResponseNetFinishListener);
        list_chat.setOnScrollListener(new ListScrollListener());
        // chatType is 1 at this point, so onListViewCreation runs. It builds a new adapter, sets
        // it on the list and sets the scroll listener again.
        if (chatType != 3) {
            onListViewCreation();
        }
        // Returning false lets the EditText still handle the touch itself, while the emoji and
        // more panels close and the keyboard is requested.
        ed_chat.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideEmojicon();
                imm.showSoftInput(v, 0);
                closeMoreInfo();
                return false;
            }
        });
        // The load runs on a Handler posted with no delay. The anchor is the adapter's first item,
        // and up to 20 earlier messages are loaded, which the SDK adds to the conversation.
        // refreshSeekTo(size - 1) moves to the newest of the loaded messages, just above the old
        // top. Example: 20 loaded keeps haveMoreData true, while 7 loaded clears it.
        chat_swipe_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (list_chat.getFirstVisiblePosition() == 0
                                && !isloading && haveMoreData) {
                            List<EMMessage> messages = new ArrayList<EMMessage>();
                            try {
                                // 获取更多messges，调用此方法的时候从db获取的messages
                                // sdk会自动存入到此conversation中
                                if (chatType == 1) {
                                    messages.addAll(conversation.loadMoreMsgFromDB(adapter.getItem(0).getMsgId(), pagesize));
                                }
                            } catch (Exception e1) {
                                chat_swipe_layout.setRefreshing(false);
                                return;
                            }
                            if (messages.size() > 0) {
                                adapter.notifyDataSetChanged();
                                adapter.refreshSeekTo(messages.size() - 1);
                                if (messages.size() != pagesize) {
                                    haveMoreData = false;
                                }
                            } else {
                                haveMoreData = false;
                            }

                            isloading = false;

                        } else {
                            // Reached when the list is not at its top, a scroll load is running,
                            // or history is exhausted. The spinner is still stopped below.
                            T.showCenter("没有更多");
                        }
                        chat_swipe_layout.setRefreshing(false);

                    }
                }, 0);
            }
        });
    }

    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
    }

    public void onEmojiconGridBackspaceClicked() {
    }

    @Override
    public void onEmojiconBackspaceClicked(View v) {
    }

    /**
     * Network callbacks are moved onto the UI thread with runOnUiThread before any view or adapter
     * is touched.
     */
    private NetUtils.OnResponseNetFinishListener mOnResponseNetFinishListener = new NetUtils.OnResponseNetFinishListener() {

        @Override
        public void onResponseSucceed(final String result, final String url, int code) {
            L.e(result);
            chatActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if ("https://api.chatapp.example/user/user/info".equals(url)) {
                        mOtherInfo = ParseUtils.parseJson(result, OtherInfoBean.class);
                        // Parsing failure or a missing adapter ends the handling, so the title,
                        // database and adapter stay unchanged.
                        if (adapter == null || mOtherInfo == null) {
                            return;
                        }
                        if (mOtherInfo.data != null) {
                            tv_title.setText(mOtherInfo.data.nickname);
                            // Upsert keyed by the uid string. A new row is inserted the first
                            // time, and later responses refresh nickname and avatar.
                            ChatInfoBean chatInfoBean = database.selecttable(mOtherInfo.data.uid + "");
                            if (chatInfoBean == null) {
                                ChatInfoBean bean = new ChatInfoBean();
                                bean.uid = mOtherInfo.data.uid + "";
                                bean.nickName = mOtherInfo.data.nickname;
                                bean.picUrl = mOtherInfo.data.avatar;
                                database.insert(bean);
                            } else {
                                chatInfoBean.nickName = mOtherInfo.data.nickname;
                                chatInfoBean.picUrl = mOtherInfo.data.avatar;
                                database.updatatable(chatInfoBean);
                            }
                        }
                        adapter.setOtherInfo(mOtherInfo.data);
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }

        @Override
        public void onResponseFailure(String result, String url, int code) {
            L.e(result + ">>>>>>" + url + "???" + code);
        }
    };


    /**
     * hideEmojicon runs first for every click, so any button other than ll_biaoqing leaves the
     * emoji panel closed.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            hideEmojicon();
            switch (v.getId()) {
                case R.id.ib_chat_yuyin:
                    showYuyin(v);
                    break;
                case R.id.ib_chat_key:
                    showEditText();
                    break;
                case R.id.ib_chat_face:
                    openPictureAndCloseView();
                    hideKeyboard(v);
                    break;
                case R.id.tv_send:
                    // Empty text sends nothing. After a send the field is cleared, the emoji
                    // container hides, and the list jumps to the newest message.
                    if (!TextUtils.isEmpty(ed_chat.getText().toString())) {
                        ChatEvent.sendTextMessage(chatActivity, toChatUsername, ed_chat.getText().toString());
                        ed_chat.setText("");
                        if (chatActivity.ll_face_container != null) {
                            chatActivity.ll_face_container.setVisibility(View.GONE);
                        }
                        adapter.refreshSelectLast();
                    }
                    break;
                case R.id.ll_biaoqing:
                    showEmojicon();
                    break;
                case R.id.ll_zhaoxiangguan:
                    selectPicFromCamera();
                    break;
                case R.id.ll_xiangce:
                    selectPicFromLocal();
                    break;
                case R.id.ll_hongbao:
                    sendHongbao();
                    break;
                case R.id.iv_back:
                    hideKeyboard(v);
                    chatActivity.finish();
                    break;
                default:
                    break;
            }
        }
    };

    private boolean isFirst = true;

    /**
     * Handles only the IME search action or an ENTER key event. It returns false for anything else
     * so default handling continues. isFirst starts true, so the first non-empty action clears the
     * field and the second leaves it.
     */
    private TextView.OnEditorActionListener OnEditorAction = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            hideEmojicon();
            String searchStr = ed_chat.getText().toString().trim();
            if (actionId != EditorInfo.IME_ACTION_SEARCH && (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER)) {
                return false;
            }
            if (searchStr != null && !"".equals(searchStr)) {
                // only every other search/enter action clears the input
                if (isFirst) {
                    ed_chat.setText("");
                    adapter.refreshSelectLast();
                }
                isFirst = !isFirst;
            }
            return true;
        }
    };

    /**
     * Creates the adapter that the list shows and scrolls it to the last message. Touching the
     * list hides the keyboard and the more panel, then returns false, so scrolling still works.
     */
    protected void onListViewCreation() {
        adapter = new SingleMessageAdapter(chatActivity, toChatUsername, chatType, this);
        list_chat.setAdapter(adapter);
        list_chat.setOnScrollListener(new ListScrollListener());
        adapter.refreshSelectLast();
        list_chat.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard(v);
                closeMoreInfo();
                return false;
            }
        });
    }

    /**
     * Opens the conversation for toChatUsername, creating it if absent, and marks it read. If
     * fewer messages are in memory than stored, and fewer than one page, it loads a page older
     * than the first one in memory. Example: 1 in memory, 50 stored loads 20 more. msgId stays
     * null when memory is empty.
     */
    protected void onConversationInit() {
        manager = (InputMethodManager) chatActivity.getSystemService(chatActivity.INPUT_METHOD_SERVICE);
        conversation = EMClient.getInstance().chatManager().getConversation(toChatUsername, EMConversation.EMConversationType.Chat, true);
        conversation.markAllMessagesAsRead();
        SomeDrawable.showUnReadMessage();
        final List<EMMessage> msgs = conversation.getAllMessages();
        int msgCount = msgs != null ? msgs.size() : 0;
        if (msgCount < conversation.getAllMsgCount() && msgCount < pagesize) {
            String msgId = null;
            if (msgs != null && msgs.size() > 0) {
                msgId = msgs.get(0).getMsgId();
            }
            if (chatType == 1) {
                conversation.loadMoreMsgFromDB(msgId, pagesize);
            }
        }
    }

    /**
     * imm is assigned in setData, so this must not be called before initData has run.
     */
    private void hideKeyboard(View view) {
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0); // 隐藏软件盘
    }


    /**
     * The file is named nickname plus current milliseconds plus .jpg, inside the SDK image path,
     * and its folder is created first. EXTRA_OUTPUT makes the camera write there. The field keeps
     * the file, because ResultSucceed for code 18 sends it only if it exists.
     */
    public void selectPicFromCamera() {
        if (!CommonUtils.isExitsSdcard()) {
            String st = getResources().getString(R.string.sd_card_does_not_exist);
            Toast.makeText(chatActivity, st, Toast.LENGTH_SHORT).show();
            return;
        }
        String sendName = RequesCode.getNickname();
        cameraFile = new File(PathUtil.getInstance().getImagePath(), sendName + System.currentTimeMillis() + ".jpg");
        L.e("path", cameraFile.getAbsolutePath().toString() + "这是我的文件路径");
        L.e("path", PathUtil.getInstance().getImagePath().toString());
        cameraFile.getParentFile().mkdirs();
        chatActivity.startActivityForResult(
                new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(cameraFile)), 18);
    }

    /**
     * Sends the image, adds it to the local conversation so it shows at once, and re-sets the
     * adapter on the list before scrolling to the end. The activity result is set to RESULT_OK.
     */
    private void sendPicture(final String filePath) {
        final EMMessage message = EMMessage.createImageSendMessage(filePath, false, toChatUsername);
        EMClient.getInstance().chatManager().sendMessage(message);

        RequesCode.getUid();

        conversation.insertMessage(message);
        list_chat.setAdapter(adapter);
        adapter.refreshSelectLast();
        chatActivity.setResult(Activity.RESULT_OK);
    }


    /**
     * Returns quietly if the recorded file is missing. length is parsed from text, so a
     * non-numeric value throws and the catch drops the message. For the types of other chats,
     * chatType 2 maps to group and 3 to chat room, and toChatUsername becomes the receiver.
     */
    private void sendVoice(String filePath, String fileName, String length, boolean isResend) {
        if (!(new File(filePath).exists())) {
            return;
        }
        try {
            final EMMessage message = EMMessage.createSendMessage(EMMessage.Type.VOICE);
            if (chatType == 2) {
                message.setChatType(EMMessage.ChatType.GroupChat);
            } else if (chatType == 3) {
                message.setChatType(EMMessage.ChatType.ChatRoom);
            }
            message.setReceipt(toChatUsername);
            int len = Integer.parseInt(length);
            EMVoiceMessageBody voiceBody = new EMVoiceMessageBody(new File(filePath), len);
            message.addBody(voiceBody);
            if (isRobot) {
                message.setAttribute("em_robot_message", true);
            }

            EMClient.getInstance().chatManager().sendMessage(message);
            RequesCode.getUid();

            conversation.insertMessage(message);
            adapter.refreshSelectLast();
            chatActivity.setResult(Activity.RESULT_OK);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the file path from the DATA column of the first row. A null path or the text "null"
     * counts as not found. If the query returns no cursor, the Uri's own path is used as a file
     * path, which must exist.
     */
    private void sendPicByUri(Uri selectedImage) {
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        Cursor cursor = chatActivity.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
        String notFoundText = getResources().getString(R.string.cant_find_pictures);
        if (cursor != null) {
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String picturePath = cursor.getString(columnIndex);
            cursor.close();

            if (picturePath == null || picturePath.equals("null")) {
                T.showCenter(notFoundText);
                return;
            }
            sendPicture(picturePath);
        } else {
            File file = new File(selectedImage.getPath());
            if (!file.exists()) {
                T.showCenter(notFoundText);
                return;

            }
            sendPicture(file.getAbsolutePath());
        }

    }

    /**
     * pd is assigned only here and is never reset, so the dialog is built and shown at most once
     * per fragment. It cannot be cancelled. Its button opens LoginActivity, finishes the host and
     * clears the dialog field.
     */
    private void showProdress() {
        if (pd == null) {
            pd = new AlertDialog.Builder(chatActivity).setMessage("其他设备登陆").setPositiveButton("重新登录", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    chatActivity.startActivity(new Intent(chatActivity, LoginActivity.class));
                    chatActivity.finish();
                    dialog.dismiss();
                    SingleChatFragment.this.dialog = null;
                }
            });
            pd.setCancelable(false);
            dialog = pd.show();
        }
    }

    /**
     * Can be called from any thread. It returns early before the adapter exists and otherwise
     * scrolls to the last message on the UI thread.
     */
    public void refreshUIWithNewMessage() {
        if (adapter == null) {
            return;
        }
        chatActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                adapter.refreshSelectLast();
            }
        });
    }

    // 自定义广播接收类
    private class SendMessageBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Stops the broadcast from going on to later receivers, then sends the MSG extra as a
            // text message to the current chat and scrolls to the end.
            abortBroadcast();
            String msg = intent.getStringExtra("MSG");
            ChatEvent.sendTextMessage(chatActivity, toChatUsername, msg);
            adapter.refreshSelectLast();
        }
    }

    /**
     * Loads older history when scrolling stops with the first row visible. The anchor is the
     * conversation's first message rather than the adapter's. isloading is set for the duration
     * and cleared on every exit path after it was set.
     */
    private class ListScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            hideEmojicon();
            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:

                    if (view.getFirstVisiblePosition() == 0
                            && !isloading && haveMoreData) {
                        // With nothing in the conversation there is no anchor message, so no page
                        // is requested and haveMoreData is unchanged.
                        if (conversation.getAllMessages().size() == 0) {
                            return;
                        }
                        isloading = true;
                        List<EMMessage> messages = new ArrayList<EMMessage>();
                        EMMessage firstMsg = conversation.getAllMessages().get(0);
                        try {
                            // 获取更多messges，调用此方法的时候从db获取的messages
                            // sdk会自动存入到此conversation中
                            if (chatType == 1) {
                                messages.addAll(conversation.loadMoreMsgFromDB(firstMsg.getMsgId(), pagesize));
                            }
                        } catch (Exception e1) {
                            isloading = false;
                            return;
                        }
                        if (messages.size() != 0) {
                            if (messages.size() > 0) {
                                adapter.refreshSeekTo(messages.size() - 1);
                            }
                            if (messages.size() != pagesize) {
                                haveMoreData = false;
                            }
                        } else {
                            haveMoreData = false;
                        }

                        isloading = false;

                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }

    }


    /**
     * Receives results that the host activity forwards. hideSomeInfo closes the more panel.
     */
    private SingleChatActivity.OnSingleOnActivityResultListen mOnSingleOnActivityResultListen = new SingleChatActivity.OnSingleOnActivityResultListen() {

        @Override
        public void hideSomeInfo() {
            closeMoreInfo();
        }

        @Override
        public void ResultSucceed(int requestCode, Intent data, int resultCode) {
            // Code 18 is the camera request from selectPicFromCamera, and code 19 is the gallery
            // request from selectPicFromLocal.
            if (requestCode == 18) { // 发送照片
                if (cameraFile != null && cameraFile.exists()) {
                    sendPicture(cameraFile.getAbsolutePath());
                }
            } else if (requestCode == 19) { // 发送本地图片
                if (data != null) {
                    Uri selectedImage = data.getData();
                    if (selectedImage != null) {
                        sendPicByUri(selectedImage);
                    }
                }
            } else if (requestCode == 3) {
                // 粘贴
                switch (resultCode) {
                    // Menu result 1 copies the message at the returned position. The body is cast
                    // to a text body, so it must be a text message.
                    case 1:
                        EMMessage copyMsg = adapter.getItem(data.getIntExtra("position", -1));
                        clipboard.setText(((EMTextMessageBody) copyMsg.getBody()).getMessage());
                        break;
                    case 2:

                        // Menu result 2 removes the message by id and moves to the row before it.
                        // Example: position 5 deleted seeks to 4.
                        EMMessage deleteMsg = adapter.getItem(data.getIntExtra("position", -1));
                        conversation.removeMessage(deleteMsg.getMsgId());
                        adapter.refreshSeekTo(data.getIntExtra("position", adapter.getCount()) - 1);
                        break;
                    default:
                        break;
                }
            } else if (requestCode == 4) {
                if (data != null) {
                    // A non-empty OTHERUID replaces the chat target and refreshes the adapter.
                    String uid = data.getStringExtra("OTHERUID");
                    if (!TextUtils.isEmpty(uid)) {
                        toChatUsername = uid;
                        adapter.refresh();
                    }
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        hideKeyboard(ed_chat);
        hideEmojicon();
        // Dismissed only while showing, so the dialog is not left attached to a window that is
        // being destroyed.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    private class MyConnectionListener implements EMConnectionListener {

        @Override
        public void onConnected() {
        }

        @Override
        public void onDisconnected(final int error) {
            chatActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                }
            });
        }

    }

    MyConnectionListener myConnectionListener;
    /**
     * Starts true and is only ever set to false, once a page returns fewer than pagesize messages
     * or none. After that, both loaders stop.
     */
    private boolean haveMoreData = true;

    /**
     * 事件监听 语音记录button触摸
     */
    class PressToSpeakListen implements View.OnTouchListener {

        /**
         * DOWN starts recording and returns true, so this view keeps receiving MOVE and UP for the
         * gesture. A negative Y means the finger has moved above the button's top edge, which is
         * the cancel zone. Both MOVE and UP check it.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Without external storage it shows a notice and returns false, so no
                    // recording starts and later events of this gesture are not handled here.
                    if (!CommonUtils.isExitsSdcard()) {
                        String needSdcardText = getResources().getString(R.string.Send_voice_need_sdcard_support);
                        T.showCenter(needSdcardText);
                        return false;
                    }

                    try {
                        v.setPressed(true);
                        // The screen-dim wake lock keeps the screen on while the button is held
                        // and is released on UP or a cancelled gesture.
                        wakeLock.acquire();
                        // Any voice clip that is currently playing is stopped first, so playback
                        // and recording do not run together.
                        if (SingleVoicePlayClickListener.isPlaying) {
                            SingleVoicePlayClickListener.currentPlayListener.stopPlayVoice();
                        }
                        recordingContainer.setVisibility(View.VISIBLE);
                        recordingHint.setText(getString(R.string.move_up_to_cancel));
                        recordingHint.setBackgroundColor(Color.TRANSPARENT);
                        voiceRecorder.startRecording(null, toChatUsername, chatActivity.getApplicationContext());
                    } catch (Exception e) {
                        // Undoes everything DOWN set up: the pressed state, the wake lock, the
                        // partial recording and the overlay.
                        e.printStackTrace();
                        v.setPressed(false);
                        if (wakeLock.isHeld())
                            wakeLock.release();
                        if (voiceRecorder != null)
                            voiceRecorder.discardRecording();
                        recordingContainer.setVisibility(View.INVISIBLE);
                        T.showCenter("录音失败,请再试一次!");
                        return false;
                    }

                    return true;
                case MotionEvent.ACTION_MOVE: {
                    if (event.getY() < 0) {
                        recordingHint.setText(getString(R.string.release_to_cancel));
                        recordingHint.setBackgroundResource(R.drawable.recording_text_hint_bg);
                    } else {
                        recordingHint.setText(getString(R.string.move_up_to_cancel));
                        recordingHint.setBackgroundColor(Color.TRANSPARENT);
                    }
                    return true;
                }
                case MotionEvent.ACTION_UP:
                    v.setPressed(false);
                    recordingContainer.setVisibility(View.INVISIBLE);
                    if (wakeLock.isHeld())
                        wakeLock.release();
                    if (event.getY() < 0) {
                        // discard the recorded audio.
                        voiceRecorder.discardRecording();
                    } else {
                        // stop recording and send voice file
                        String noPermissionText = getResources().getString(R.string.Recording_without_permission);
                        String tooShortText = getResources().getString(R.string.The_recording_time_is_too_short);
                        String sendFailedText = getResources().getString(R.string.send_failure_please);
                        try {
                            int length = voiceRecorder.stopRecoding();
                            // stopRecoding's result chooses the outcome. A positive value other
                            // than 401 is sent as the clip length in text. 401 shows the
                            // no-permission text. 0 or less shows the too-short text.
                            if (length > 0 && length != 401) {
                                sendVoice(voiceRecorder.getVoiceFilePath(), voiceRecorder.getVoiceFileName(toChatUsername), Integer.toString(length), false);
                            } else if (length == 401) {
                                T.showCenter(noPermissionText);
                            } else {
                                T.showCenter(tooShortText);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            T.showCenter(sendFailedText);
                        }

                    }
                    return true;
                default:
                    // Any other action, such as a cancelled gesture, hides the overlay, releases the
                    // button and the wake lock, and drops the recording.
                    v.setPressed(false);
                    recordingContainer.setVisibility(View.INVISIBLE);
                    if (wakeLock.isHeld())
                        wakeLock.release();
                    if (voiceRecorder != null)
                        voiceRecorder.discardRecording();
                    return false;
            }
        }
    }

    /**
     * Shows the mic frame given by msg.what. Values above the last index are clamped, so what = 12
     * shows frame 8.
     */
    private Handler micImageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 切换msg切换图片
            if (msg.what > micImages.length - 1) {
                int index = micImages.length - 1;
                micImage.setImageDrawable(micImages[index]);
            } else {
                micImage.setImageDrawable(micImages[msg.what]);
            }

        }
    };

}
