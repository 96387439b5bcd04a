/*
 * Shows cross-promotion ads over a host Activity: a floating round button, a side button and a
 * full-screen ViewPager of promoted games that ends in a scrolling list of default games. Public
 * show and hide calls set flags and post messages to a Handler, so all view work runs on the
 * Handler's thread. ZYGameServer supplies the game ids and ZYGameInfo records, and an image file
 * is used only if it already sits under the app's external Downloads/images folder. _openType is
 * the guard that lets only one pager be open at a time. Every open path first checks that the
 * online "ZYAdgame" parameter parses to 1.
 */
package com.telnodex.zylib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class ZYAdGameShow {
    /**
     * Size of the ad art frame; the constructor divides by these to get adImageRate, so a 620x910
     * frame fills 85% of the window width or 95% of its height.
     */
    final private int IMAGE_WIDTH = 620;
    final private int IMAGE_HEIGHT = 910;

    /**
     * Only OPENTYPE_NONE lets showDirect or a button click open the pager; onClickClose sets it
     * back to NONE.
     */
    private final int OPENTYPE_NONE = 0;    // 没有打开
    private final int OPENTYPE_DIRECT = 1;  // 直接打开
    private final int OPENTYPE_CIRCLE = 2;  // 原按钮打开
    private final int OPENTYPE_TRIANGLE = 3;    // 左边按钮打开

    /**
     * Created again on each pager build when there is at least one default game to list; it sits
     * on the last page.
     */
    private ListView _tableView = null;
    /**
     * Daemon timer, so it does not keep the process alive; it only hosts the zero-delay retry
     * tasks that repost a button message.
     */
    private Timer timer = null;
    /**
     * Created in the constructor and bound to that thread's Looper; every view change in this
     * class runs from its handleMessage.
     */
    private Handler mHandler = null;
    /**
     * Set by showAdGame; the show and hide paths call removeView or addView on it, so it must be
     * set before the first message is handled.
     */
    private ViewGroup _parentView = null;

    /**
     * Holds the most recently constructed instance; getInstance returns null until the constructor
     * has run.
     */
    private static ZYAdGameShow mInstance = null;
    /**
     * Holds either a promoted game's button or the "more games" button, whichever addCircleButton
     * drew last, so one removeView clears both kinds.
     */
    private ImageView _buttonView;
    private ImageView _triButton;
    /**
     * Scale applied to every bitmap size and to the hard-coded margins, so the whole layout grows
     * or shrinks with the screen.
     */
    private double adImageRate = 0;

    private Activity _activity;

    /**
     * Fractions of the window size, not pixels: (0.2, 0.2) on a 1080x1920 window places the button
     * at x=216, y=384.
     */
    private PointF _btnViewPos;
    private float _btnScale;
    private int _openType;  // 广告视图打开方式
    private boolean _circleVisible;     // 圆形广告按钮是否显示
    /**
     * Page the pager opens on when the round button is tapped; a value equal to the ad count means
     * the "more games" page.
     */
    private int _circlePage;        // 圆形广告按钮显示哪一页

    private boolean _triangleVisible;   // 三角形广告按钮是否显示
    private int _trianglePage;      // 三角广告按钮显示哪一页
    private int _triangleType;      // 三角形类型
    private float _btnTriScale;     // 三角形缩放比例

    private boolean _bigMapVisible; // 大地图是否显示

    /**
     * Filled in the same pass that builds the ad pages; onClickImage reads it by the pager's
     * current index to find the game to open.
     */
    private ArrayList<String> _adZynoArray;   // 大地图中广告游戏的编号
    /**
     * Only games whose list image exists on disk; tableAdapter reads this list for its row count
     * and rows.
     */
    private ArrayList<ZYGameInfo> _adDefaultList;       // 默认广告游戏
    private ViewPager _scrollView;        // 滚动视图
    /**
     * Pages in display order: one per ad that has its images, then the "more games" page;
     * scrollViewAdapter serves views straight from this list.
     */
    private ArrayList<View> _pagerViews;
    /**
     * Window size in pixels at construction time; it is not updated if the window later changes
     * size.
     */
    private float _winWidth, _winHeight;

    /**
     * The context is cast to Activity, so anything else throws ClassCastException; the Handler
     * created here needs a Looper on the calling thread, which in practice means the main thread.
     */
    public ZYAdGameShow(Context context) {
        _activity = (Activity) context;
        mInstance = this;

        _btnViewPos = new PointF(0.2f, 0.2f);
        _btnScale = 1;
        _openType = OPENTYPE_NONE;
        _circleVisible = false;
        _circlePage = 0;

        _triangleVisible = false;
        _trianglePage = 0;
        _btnTriScale = 1;

        _bigMapVisible = false;

        _adZynoArray = new ArrayList<>();
        _adDefaultList = new ArrayList<>();

        _scrollView = new ViewPager(context);
        _pagerViews = new ArrayList<>();

        // 测试手机尺寸
        WindowManager windowManager = _activity.getWindowManager();
        // Default display size in pixels, stored as floats so the aspect ratio below is a
        // floating-point division.
        _winWidth = windowManager.getDefaultDisplay().getWidth();
        _winHeight = windowManager.getDefaultDisplay().getHeight();
        // Wide screens are fitted by height, tall ones by width. Portrait 1080x1920: 0.5625 <=
        // 0.67, so rate = 1080*0.85/620 = 1.48. Landscape 1920x1080: 1.78 > 0.67, so rate =
        // 1080*0.95/910 = 1.13.
        if (_winWidth / _winHeight > 0.67) {
            adImageRate = _winHeight * 0.95 / IMAGE_HEIGHT;
        } else {
            adImageRate = _winWidth * 0.85 / IMAGE_WIDTH;
        }

        // The true argument makes the timer thread a daemon.
        timer = new Timer(true);
        // Anonymous Handler on the constructing thread's Looper; the public methods and the timer
        // tasks only send it message codes.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The HANDLER_* fields are final ints initialised with constants, which is what
                // lets them serve as case labels; unknown codes fall through and do nothing.
                switch (msg.what) {
                    case HANDLER_SHOW_DIRECT: {
                        // 直接打开交叉推广
                        addAdGameView(0);
                        break;
                    }
                    case HANDLER_SHOW_CIRCLE: {
                        // 显示圆形按钮
                        addCircleButton();
                        break;
                    }
                    case HANDLER_SHOW_TRIANGLE: {
                        // 显示左边三角形按钮
                        addTriangleButton();
                        break;
                    }
                    case HANDLER_HIDE_CIRCLE: {
                        // 隐藏圆形按钮
                        removeCircleButton();
                        break;
                    }
                    case HANDLER_HIDE_TRIANGLE: {
                        // 隐藏左边三角按钮
                        removeTriangleButton();
                        break;
                    }
                }
                super.handleMessage(msg);
            }
        };
    }

    // 显示大地图
    @SuppressLint("NewApi")
    private void addAdGameView(int page) {
        // Builds every pager page from the current server lists each time it is called and opens
        // the pager at the given page; page 0 is the first ad with images, or the "more games"
        // page if there are none.
        ArrayList<String> adZynoArray = ZYGameServer.getInstance().getGameZynoArray();
        // 添加滚动视图
        _pagerViews.clear();
        _adZynoArray.clear();
        if (adZynoArray.size() > 0) {
            for (int i = 0; i < adZynoArray.size(); i++) {
                String zyno = adZynoArray.get(i);
                ZYGameInfo gameInfo = ZYGameServer.getInstance().getGameInfoDic().get(zyno);

                // 图片路径
                String buttonImgPath = getFilePath(gameInfo.button);
                String imgPath = getFilePath(gameInfo.img);

                // An ad gets no page unless both its button image and its big image are on disk,
                // so a partly downloaded ad is skipped rather than shown broken.
                Boolean buttonExists = fileExistsAtPath(buttonImgPath);
                if (!buttonExists) continue;
                Boolean imgExists = fileExistsAtPath(imgPath);
                if (!imgExists) continue;

                // The id is recorded before decoding, so a file that exists but fails to decode
                // still adds an id while adding no page.
                _adZynoArray.add(gameInfo.zyno);

                RelativeLayout rl = new RelativeLayout(_activity);
                RelativeLayout.LayoutParams rLayoutParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rl.setLayoutParams(rLayoutParams);
                // decodeFile returns null for unreadable or corrupt files; such an ad then gets no
                // page, and the rest of its block is skipped.
                Bitmap decodeBitmap = BitmapFactory.decodeFile(imgPath);
                if (decodeBitmap != null) {
                    // Example: a 620x910 image at rate 1.48 becomes 917x1347 pixels, because the
                    // cast to int truncates.
                    int width = (int) (adImageRate * decodeBitmap.getWidth());
                    int height = (int) (adImageRate * decodeBitmap.getHeight());

                    ImageView imageView = new ImageView(_activity);
                    imageView.setImageBitmap(decodeBitmap);

                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.width = width;
                    layoutParams.height = height;
                    layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    imageView.setLayoutParams(layoutParams);
                    rl.addView(imageView);
                    // A generated id is needed because the close, open and gift buttons are placed
                    // with ALIGN_* rules that refer to this image by id.
                    imageView.setId(View.generateViewId());
                    _pagerViews.add(rl);

                    // 添加图片点击事件
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onClickImage();
                        }
                    });

                    // 关闭按钮
                    try {
                        ImageView closeView = new ImageView(_activity);
                        // Assets are opened by fixed name; a missing asset throws IOException,
                        // which drops only this one button and leaves the page.
                        Bitmap closeImage = BitmapFactory.decodeStream(_activity.getAssets().open("zyadclose.png"));
                        closeView.setImageBitmap(closeImage);

                        int closeW = (int) (adImageRate * closeImage.getWidth());
                        int closeH = (int) (adImageRate * closeImage.getHeight());

                        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        // The close button is pinned to the ad image's bottom-left corner and then
                        // moved inward by the margins below.
                        closeParams.addRule(RelativeLayout.ALIGN_LEFT, imageView.getId());
                        closeParams.addRule(RelativeLayout.ALIGN_BOTTOM, imageView.getId());
                        // 68 px in frame units: at rate 1.48 this is 100 px from the left edge and
                        // 100 px from the bottom of the image.
                        closeParams.setMargins((int) (68 * adImageRate), 0, 0,
                                (int) (68 * adImageRate));
                        closeParams.width = closeW;
                        closeParams.height = closeH;
                        closeView.setLayoutParams(closeParams);
                        rl.addView(closeView);

                        closeView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onClickClose();
                            }
                        });
                        // Marks the pager as open for onBackPressed as soon as one ad page has its
                        // close button.
                        _bigMapVisible = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // 打开按钮
                    try {
                        ImageView openView = new ImageView(_activity);
                        Bitmap openImage = BitmapFactory.decodeStream(_activity.getAssets().open("zyadopen.png"));
                        openView.setImageBitmap(openImage);

                        int openW = (int) (adImageRate * openImage.getWidth());
                        int openH = (int) (adImageRate * openImage.getHeight());

                        RelativeLayout.LayoutParams openParams = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        // The open button mirrors the close button at the bottom-right corner; it
                        // has no click listener of its own, so a tap on it does not open anything.
                        openParams.addRule(RelativeLayout.ALIGN_RIGHT, imageView.getId());
                        openParams.addRule(RelativeLayout.ALIGN_BOTTOM, imageView.getId());
                        openParams.setMargins(0, 0, (int) (68 * adImageRate),
                                (int) (68 * adImageRate));
                        openParams.width = openW;
                        openParams.height = openH;
                        openView.setLayoutParams(openParams);
                        rl.addView(openView);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // 礼包按钮
                    if (gameInfo.reward > 0 && !gameInfo.rewardId.isEmpty()) {
                        try {
                            ImageView giftView = new ImageView(_activity);
                            Bitmap giftImage = BitmapFactory.decodeStream(_activity.getAssets().open("zyadgift.png"));
                            giftView.setImageBitmap(giftImage);

                            int giftW = (int) (adImageRate * giftImage.getWidth());
                            int giftH = (int) (adImageRate * giftImage.getHeight());

                            RelativeLayout.LayoutParams giftParams = new RelativeLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            giftParams.addRule(RelativeLayout.ALIGN_RIGHT, imageView.getId());
                            giftParams.addRule(RelativeLayout.ALIGN_TOP, imageView.getId());
                            // Negative margins push the badge past the top-right corner: at rate
                            // 1.48 it sits 88 px above and 88 px to the right of the image.
                            giftParams.setMargins(0, (int) (-60 * adImageRate),
                                    (int) (-60 * adImageRate), 0);
                            giftParams.width = giftW;
                            giftParams.height = giftH;
                            giftView.setLayoutParams(giftParams);
                            rl.addView(giftView);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        // 添加更多游戏视图
        ArrayList<String> defaultArray = ZYGameServer.getInstance().getDefaultArray();
        RelativeLayout rl = new RelativeLayout(_activity);
        ImageView imageView = new ImageView(_activity);
        try {
            Bitmap moreBgImage = BitmapFactory.decodeStream(_activity.getAssets().open("zyadmorebg.png"));
            int backGroundW = (int) (moreBgImage.getWidth() * adImageRate);
            int backgroundH = (int) (moreBgImage.getHeight() * adImageRate);
            imageView.setImageBitmap(moreBgImage);
            rl.addView(imageView);
            // The id is given after addView but before the table and close rules refer to it,
            // which is the order those rules need.
            imageView.setId(View.generateViewId());

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            layoutParams.width = backGroundW;
            layoutParams.height = backgroundH;
            imageView.setLayoutParams(layoutParams);

            Bitmap closeImg = BitmapFactory.decodeStream(_activity.getAssets().open("zyadclose.png"));
            int closeW = (int) (closeImg.getWidth() * adImageRate);
            int closeH = (int) (closeImg.getHeight() * adImageRate);

            ImageView closeView = new ImageView(_activity);
            closeView.setImageBitmap(closeImg);
            rl.addView(closeView);

            closeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickClose();
                }
            });

            RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // This close button sits on the top-right corner of the background, unlike the
            // bottom-left one on the ad pages.
            closeParams.addRule(RelativeLayout.ALIGN_RIGHT, imageView.getId());
            closeParams.addRule(RelativeLayout.ALIGN_TOP, imageView.getId());
            closeParams.width = closeW;
            closeParams.height = closeH;
            closeView.setLayoutParams(closeParams);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // With an empty default list, neither _adDefaultList nor the pager is touched below, so
        // the pager is not attached on this call.
        if (defaultArray.size() > 0) {
            // 更新广告游戏列表
            _adDefaultList.clear();
            for (int i = 0; i < defaultArray.size(); i++) {
                String ads_zyno = defaultArray.get(i);
                ZYGameInfo default_game = ZYGameServer.getInstance().getGameInfoDic().get(ads_zyno);
                // A null ZYGameInfo for an id, or a null listImg, throws here; games whose list
                // image is missing are just left out.
                String existsPath = getFilePath(default_game.listImg);
                if (fileExistsAtPath(existsPath)) {     // 是否存在
                    _adDefaultList.add(default_game);
                }
            }

            // The pager is attached only inside this branch, so opening needs at least one default
            // game with its list image on disk.
            if (_adDefaultList.size() > 0) {
                // 以第一个列表图片计算列表尺寸
                String pathDefault = getFilePath(_adDefaultList.get(0).listImg);
                Bitmap oriImg = BitmapFactory.decodeFile(pathDefault);

                int oriW = oriImg.getWidth();
                int oriH = oriImg.getHeight();

                int viewWidth = (int) (oriW * adImageRate);
                int viewHeight = (int) (oriH * adImageRate);

                _tableView = new ListView(_activity);
                RelativeLayout.LayoutParams tableParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                tableParams.addRule(RelativeLayout.ALIGN_BOTTOM, imageView.getId());
                tableParams.addRule(RelativeLayout.ALIGN_LEFT, imageView.getId());
                tableParams.width = viewWidth;
                // Three and a half rows tall, so the half row shows the list can scroll: a 500x120
                // list image at rate 1.48 gives 740x177 rows and a table 619 px high.
                tableParams.height = (int) (viewHeight * 3.5);
                // These margins are raw pixels and, unlike the others, are not scaled by
                // adImageRate.
                tableParams.setMargins(40, 0, 0, 50);
                _tableView.setLayoutParams(tableParams);
                // The adapter reads _adDefaultList live, so it sees the list as filled above.
                _tableView.setAdapter(new tableAdapter(_activity));
                _tableView.setVerticalScrollBarEnabled(false);
                rl.addView(_tableView);
                // Added last, so its index equals the number of ad pages; the random page picks in
                // the button methods rely on this for their top value.
                _pagerViews.add(rl);

                // 加载背景图片
                Bitmap backgroundMap = null;
                try {
                    backgroundMap = BitmapFactory.decodeStream(_activity.getAssets().open("zyadbg.png"));
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // 添加背景
                BitmapDrawable draw = new BitmapDrawable(backgroundMap);
                _scrollView.setBackground(draw);
                // A new adapter on each open makes the pager read the freshly rebuilt _pagerViews.
                _scrollView.setAdapter(new scrollViewAdapter());
                // Set after the adapter so the page index is checked against the new page count.
                _scrollView.setCurrentItem(page);
                // The same ViewPager object is reused across opens; removeAdGameView detaches it,
                // which lets addView succeed on the next open.
                _parentView.addView(_scrollView);

                _bigMapVisible = true;
            }
        }
    }

    // 添加圆形按钮
    @SuppressLint("NewApi")
    private void addCircleButton() {
        // 移除原有按钮
        _parentView.removeView(_buttonView);

        // parseInt throws NumberFormatException if the parameter is missing or not a number, so
        // that parameter must be present before any button is shown.
        int gameOpen = Integer.parseInt(ZYParamOnline.getInstance().getParamOf("ZYAdgame"));
        // _circleVisible is checked on every run, so hideCircle also stops any retry loop still
        // pending.
        if (gameOpen == 1 && _circleVisible) {
            ArrayList<String> adZynoArray = ZYGameServer.getInstance().getGameZynoArray();
            // With no promoted games, only the "more games" button is possible, and it appears
            // only if there are default games.
            if (adZynoArray.size() == 0) {
                addMoreGameButton();
            } else {
                // 随机一个数，范围在广告数和0-广告数之间
                Random random = new Random();
                // nextInt(n + 1) returns 0..n: with 3 ads, 0-2 choose an ad and 3 chooses the
                // "more games" slot, so each slot has a 1 in 4 chance.
                int picID = random.nextInt(adZynoArray.size() + 1);

                // The top value maps to the "more games" page, the last page of the pager.
                if (picID == adZynoArray.size()) {
                    _circlePage = picID;
                    addMoreGameButton();
                } else {
                    boolean addBtnSucc = false;
                    if (adZynoArray.size() > 0) {
                        String curZyno = adZynoArray.get(picID);
                        ZYGameInfo curGame = ZYGameServer.getInstance().getGameInfoDic().get(curZyno);

                        String buttonImgPath = getFilePath(curGame.button);
                        String imgPath = getFilePath(curGame.img);
                        Boolean exists = fileExistsAtPath(buttonImgPath);
                        if (exists) {
                            exists = fileExistsAtPath(imgPath);
                            if (exists) {
                                addBtnSucc = true;
                                _circlePage = picID;
                                // The button image is scaled by adImageRate and then by the
                                // caller's scale from showCircle.
                                Bitmap buttonImage = BitmapFactory.decodeFile(buttonImgPath);
                                int buttonW = buttonImage.getWidth();
                                int buttonH = buttonImage.getHeight();
                                buttonW = (int) (buttonW * adImageRate);
                                buttonH = (int) (buttonH * adImageRate);

                                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                lp.width = (int) (_btnScale * buttonW);
                                lp.height = (int) (_btnScale * buttonH);

                                _buttonView = new ImageView(_activity);
                                // setX and setY place the view by its top-left corner, using the
                                // fractions stored by showCircle.
                                _buttonView.setX(_winWidth * _btnViewPos.x);
                                _buttonView.setY(_winHeight * _btnViewPos.y);
                                _buttonView.setLayoutParams(lp);
                                _buttonView.setImageBitmap(buttonImage);
                                _parentView.addView(_buttonView);

                                _buttonView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        onCircleClickOpen();
                                    }
                                });
                            }
                        }
                    }
                    // Each retry has at least a 1/(n+1) chance of landing on the "more games"
                    // slot, which never reschedules, so the loop ends even if no ad ever has its
                    // files.
                    if (!addBtnSucc) {
                        // 添加未成功，重新随机添加，进入循环模式
                        Log.d("adview", "进入循环模式");
                        TimerTask task = new TimerTask() {
                            @Override
                            public void run() {
                                mHandler.sendEmptyMessage(HANDLER_SHOW_CIRCLE);
                            }
                        };
                        // A zero delay runs the task on the timer thread at once; it only posts a
                        // message, so the next attempt runs back on the Handler's thread.
                        timer.schedule(task, 0); // 立即重试一次
                    }
                }
            }
        }
    }

    // 添加更多游戏按钮
    @SuppressLint("NewApi")
    private void addMoreGameButton() {
        // With no default games, nothing is drawn and _buttonView keeps its old, already removed
        // view.
        if (ZYGameServer.getInstance().getDefaultArray().size() > 0) {
            try {
                Bitmap buttonImage = BitmapFactory.decodeStream(_activity.getAssets().open("zyadmore.png"));
                int buttonW = buttonImage.getWidth();
                int buttonH = buttonImage.getHeight();

                // Same sizing as the ad buttons: asset size times adImageRate, then times
                // _btnScale.
                buttonW = (int) (buttonW * adImageRate);
                buttonH = (int) (buttonH * adImageRate);

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                lp.width = (int) (_btnScale * buttonW);
                lp.height = (int) (_btnScale * buttonH);

                _buttonView = new ImageView(_activity);
                _buttonView.setLayoutParams(lp);
                _buttonView.setX(_winWidth * _btnViewPos.x);
                _buttonView.setY(_winHeight * _btnViewPos.y);

                _buttonView.setImageBitmap(buttonImage);
                _parentView.addView(_buttonView);

                _buttonView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onCircleClickOpen();
                    }
                });

                shakeToShow(_buttonView);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // 添加更多三角按钮
    private void addMoreTriangleButton() {
        // Triangle version of addMoreGameButton: it sizes by _btnTriScale and stores the view in
        // _triButton.
        if (ZYGameServer.getInstance().getDefaultArray().size() > 0) {
            try {
                Bitmap buttonImage = BitmapFactory.decodeStream(_activity.getAssets().open("zyadmoretri.png"));
                int buttonW = buttonImage.getWidth();
                int buttonH = buttonImage.getHeight();

                buttonW = (int) (buttonW * adImageRate);
                buttonH = (int) (buttonH * adImageRate);

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.width = (int) (buttonW * _btnTriScale);
                lp.height = (int) (buttonH * _btnTriScale);

                // No X or Y is set, so the button stays wherever the parent layout puts a new
                // child by default.
                _triButton = new ImageView(_activity);
                _triButton.setLayoutParams(lp);
                _triButton.setImageBitmap(buttonImage);
                _parentView.addView(_triButton);

                _triButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onTriangleClickOpen();
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // 添加左侧三角按钮
    private void addTriangleButton() {
        // The old triangle button is removed first, so each run leaves at most one on screen.
        _parentView.removeView(_triButton);

        // Same gate, random pick and retry loop as addCircleButton, but it uses the game's
        // triButton image and _triangleVisible.
        int gameOpen = Integer.parseInt(ZYParamOnline.getInstance().getParamOf("ZYAdgame"));
        if (gameOpen == 1 && _triangleVisible) {
            ArrayList<String> adZynoArray = ZYGameServer.getInstance().getGameZynoArray();
            if (adZynoArray.size() == 0) {
                addMoreTriangleButton();
            } else {
                // 随机一个数，范围在广告数和0-广告数之间
                Random random = new Random();
                int picID = random.nextInt(adZynoArray.size() + 1);

                if (picID == adZynoArray.size()) {
                    _trianglePage = picID;
                    addMoreTriangleButton();
                } else {
                    boolean addBtnSucc = false;
                    if (adZynoArray.size() > 0) {
                        String curZyno = adZynoArray.get(picID);
                        ZYGameInfo curGame = ZYGameServer.getInstance().getGameInfoDic().get(curZyno);

                        // Triangle buttons use their own image but still need the game's big
                        // image, so that the page they open exists.
                        String buttonImgPath = getFilePath(curGame.triButton);
                        String imgPath = getFilePath(curGame.img);
                        Boolean exists = fileExistsAtPath(buttonImgPath);
                        if (exists) {
                            exists = fileExistsAtPath(imgPath);
                            if (exists) {
                                addBtnSucc = true;
                                _trianglePage = picID;

                                Bitmap buttonImage = BitmapFactory.decodeFile(buttonImgPath);
                                int buttonW = buttonImage.getWidth();
                                int buttonH = buttonImage.getHeight();
                                buttonW = (int) (buttonW * adImageRate);
                                buttonH = (int) (buttonH * adImageRate);

                                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                lp.width = (int) (buttonW * _btnTriScale);
                                lp.height = (int) (buttonH * _btnTriScale);

                                _triButton = new ImageView(_activity);
                                _triButton.setLayoutParams(lp);
                                _triButton.setImageBitmap(buttonImage);
                                _parentView.addView(_triButton);

                                _triButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        onTriangleClickOpen();
                                    }
                                });

                                // 图片展示统计
                                ZYAdStatistics.getInstance().statistics(curGame.zyno, "imgShow");
                            }
                        }
                    }
                    // When the chosen ad lacks either image, another pick is tried through the
                    // Handler.
                    if (!addBtnSucc) {
                        // 添加未成功，重新随机添加，进入循环模式
                        Log.d("adview", "进入循环模式");
                        TimerTask task = new TimerTask() {
                            @Override
                            public void run() {
                                mHandler.sendEmptyMessage(HANDLER_SHOW_TRIANGLE);
                            }
                        };
                        // One retry, at once; a failed retry picks again and schedules the next one.
                        timer.schedule(task, 0); // 立即重试一次
                    }
                }
            }
        }
    }

    // 文件是否存在
    private boolean fileExistsAtPath(String path) {
        // Any exception, such as the NullPointerException from a null path, is reported as "not
        // found".
        boolean b = false;
        try {
            File file = new File(path);
            if (file.exists()) {
                b = true;
            }
        } catch (Exception e) {
        }

        return b;
    }

    private String getFilePath(String path) {
        // Only the text after the last slash is kept: "promo/games/icon.png" gives "icon.png", and
        // a name with no slash is used whole.
        int index = path.lastIndexOf("/");
        String fileName = path;
        if (index >= 0) {
            fileName = path.substring(index + 1, path.length());
        }
        // Result is "<external files dir>/Download/images/<name>"; a null path throws
        // NullPointerException at lastIndexOf.
        return _activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/images/" + fileName;
    }

    // 获取交叉推广对象
    public static ZYAdGameShow getInstance() {
        // Returns the last instance built, not a lazily created one.
        return mInstance;
    }

    // 点击图示按钮打开视图
    private void onCircleClickOpen() {
        // Ignored while a pager is already open; otherwise the button is removed and the pager
        // opens on the page it advertised.
        if (_openType == OPENTYPE_NONE) {
            _openType = OPENTYPE_CIRCLE;
            removeCircleButton();
            addAdGameView(_circlePage);
        }
    }

    /**
     * Message codes for mHandler; show codes build views and hide codes only remove them.
     */
    private final int HANDLER_SHOW_DIRECT = 1;
    private final int HANDLER_SHOW_CIRCLE = 2;
    private final int HANDLER_SHOW_TRIANGLE = 3;
    private final int HANDLER_HIDE_CIRCLE = 4;  // 隐藏圆形按钮
    private final int HANDLER_HIDE_TRIANGLE = 5;    // 隐藏左侧按钮

    // 点击关闭按钮
    private void onClickClose() {
        // The pager is always removed first; then the open type decides whether a round button is
        // drawn again.
        removeAdGameView();
        // Only a pager opened from the round button brings a new round button back, with a new
        // random pick; a direct open leaves nothing behind.
        switch (_openType) {
            case OPENTYPE_CIRCLE: {
                addCircleButton();
                break;
            }
            default: {
                break;
            }
        }
        // Reset last, so that tapping the new button can open the pager again.
        _openType = OPENTYPE_NONE;
    }

    // 点击三角按钮
    private void onTriangleClickOpen() {
        // Records the circle open type, so closing this pager calls addCircleButton, which redraws
        // only if the round button is set visible.
        if (_openType == OPENTYPE_NONE) {
            _openType = OPENTYPE_CIRCLE;
            removeCircleButton();
            addAdGameView(_trianglePage);
        }
    }

    // 点击图片
    private void onClickImage() {
        // The pager's current index is used both as the page and as the index into _adZynoArray.
        int currentItem = _scrollView.getCurrentItem();
        // The "more games" page's index equals the list size, so the bounds check rejects it and
        // only logs.
        if (_adZynoArray.size() > currentItem && _adZynoArray.size() > 0) {
            String curZyno = _adZynoArray.get(currentItem);

            // 图片点击统计
            ZYAdStatistics.getInstance().statistics(curZyno, "imgClick");

            // The click is counted before the jump, in that order.
            ZYGameServer.getInstance().jumpToDownload(curZyno);
        } else {
            Log.d("Error", "点击无法跳转链接！！！");
        }
    }

    private void onClickLeft() {
    }

    private void onClickRight() {
    }

    private void shakeToShow(View view) {
    }

    // 删除大地图
    private void removeAdGameView() {
        // The list is cleared before the views are removed, so the adapter's count already reads
        // 0.
        _pagerViews.clear();
        // Drops the pages from the ViewPager, so each page view can join a new pager parent on the
        // next open.
        _scrollView.removeAllViews();
        _parentView.removeView(_scrollView);

        // Lets onBackPressed ignore the back key until the pager opens again.
        _bigMapVisible = false;
    }

    // 删除圆形按钮
    private void removeCircleButton() {
        // Only detaches the view; _buttonView still points to it until a new button is built.
        _parentView.removeView(_buttonView);
    }

    // 删除三角按钮
    private void removeTriangleButton() {
        _parentView.removeView(_triButton);
    }

    // 隐藏原图示广告
    public void hideCircle() {
        // The flag is cleared at once on the calling thread, so a retry already queued stops; the
        // view is removed later on the Handler's thread.
        _circleVisible = false;

        // Posted rather than done here, so callers off the main thread do not touch views.
        Message message = new Message();
        message.what = HANDLER_HIDE_CIRCLE;
        mHandler.sendMessage(message);
    }

    // 隐藏三角广告
    public void hideTriangle() {
        _triangleVisible = false;

        Message message = new Message();
        message.what = HANDLER_HIDE_TRIANGLE;
        mHandler.sendMessage(message);
    }

    // 返回键退出
    public void onBackPressed() {
        // Only closes when the pager is shown; the call returns nothing, so the host cannot tell
        // whether the key was used.
        if (_bigMapVisible) {
            onClickClose();
        }
    }

    //    设置父视图
    public void showAdGame(ViewGroup view) {
        // Only stores the container; nothing is shown until a show method is called.
        _parentView = view;
    }

    // 显示圆角图片
    public void showCircle(PointF pos, float scale) {
        // When the parameter is not 1, position, scale and visibility are left unchanged and no
        // message is sent.
        int gameOpen = Integer.parseInt(ZYParamOnline.getInstance().getParamOf("ZYAdgame"));
        if (gameOpen == 1) {

            // pos is kept by reference, so changing the caller's PointF later moves the next
            // button drawn.
            _btnViewPos = pos;
            _btnScale = scale;
            _circleVisible = true;

            Message message = new Message();
            message.what = HANDLER_SHOW_CIRCLE;
            mHandler.sendMessage(message);
        }
    }

    // 直接打开交叉推广视图
    public void showDirect() {
        int gameOpen = Integer.parseInt(ZYParamOnline.getInstance().getParamOf("ZYAdgame"));
        // _openType is set here, before the message runs, so a second quick call is refused.
        if (gameOpen == 1 && _openType == OPENTYPE_NONE) {
            _openType = OPENTYPE_DIRECT;

            Message message = new Message();
            message.what = HANDLER_SHOW_DIRECT;
            mHandler.sendMessage(message);
        }
    }

    // 显示三角面板
    public void showTriangle(int type, float scale) {
        // Stores the settings and posts HANDLER_SHOW_TRIANGLE, the same way showCircle does for
        // the round button.
        int gameOpen = Integer.parseInt(ZYParamOnline.getInstance().getParamOf("ZYAdgame"));
        if (gameOpen == 1) {
            // Stored only; the shown drawing code does not read _triangleType.
            _triangleType = type;
            _btnTriScale = scale;
            _triangleVisible = true;

            Message message = new Message();
            message.what = HANDLER_SHOW_TRIANGLE;
            mHandler.sendMessage(message);
        }
    }

    /**
     * Feeds the default-games list on the "more games" page; each row is one centred image that
     * opens its game when tapped.
     */
    private class tableAdapter extends BaseAdapter {
        private Context _context = null;
        private ImageView _viewBtn;

        public tableAdapter(Context context) {
            _context = context;
        }

        @Override
        public int getCount() {
            // Reads the outer list live, so the row count follows _adDefaultList as it is now.
            return _adDefaultList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Reused rows keep their ImageView in the tag, so no new view is made when a row
            // scrolls back in.
            if (null == convertView) {
                RelativeLayout rl = new RelativeLayout(_context);
                _viewBtn = new ImageView(_context);
                _viewBtn.setBackgroundColor(Color.TRANSPARENT);
                rl.addView(_viewBtn);
                convertView = rl;
                // _viewBtn is only a scratch field: it points to whichever row getView handled
                // last.
                convertView.setTag(_viewBtn);
            } else {
                _viewBtn = (ImageView) convertView.getTag();
            }

            ZYGameInfo curGame = _adDefaultList.get(position);
            String pathDefault = getFilePath(curGame.listImg);
            // The file is decoded again on every getView call; if it has since been deleted,
            // decodeFile returns null and getWidth throws.
            Bitmap oriImg = BitmapFactory.decodeFile(pathDefault);
            int oriW = oriImg.getWidth();
            int oriH = oriImg.getHeight();
            int viewWidth = (int) (oriW * adImageRate);
            int viewHeight = (int) (oriH * adImageRate);

            // 按钮样式设置
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            layoutParams.width = viewWidth;
            layoutParams.height = viewHeight;

            _viewBtn.setImageBitmap(oriImg);
            _viewBtn.setLayoutParams(layoutParams);

            // Each call sets a new listener, so a reused row always opens the game at its current
            // position.
            _viewBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The game is looked up again at tap time, so it follows the list as it is
                    // when tapped.
                    ZYGameInfo curgame = _adDefaultList.get(position);
                    ZYGameServer.getInstance().jumpToDownUrl(curgame);
                }
            });

            return convertView;
        }
    }

    /**
     * Serves the prebuilt views in _pagerViews by index; it adds and removes them but never
     * creates them.
     */
    private class scrollViewAdapter extends PagerAdapter {
        @Override
        public void startUpdate(View container) {

        }

        /**
         * Adds the prebuilt page to the pager and returns that same view as the key, which
         * isViewFromObject compares by identity.
         */
        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(_pagerViews.get(position));
            return _pagerViews.get(position);
        }

        /**
         * Only detaches the page; the view stays in _pagerViews, so it can be added again when the
         * user swipes back.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(_pagerViews.get(position));
        }

        @Override
        public void finishUpdate(View container) {

        }

        /**
         * Reads the list live, so after removeAdGameView clears it the count is 0.
         */
        @Override
        public int getCount() {
            return _pagerViews.size();
        }

        /**
         * Keys are the page views themselves, so an identity check is enough.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Returning null means no page state is saved or restored.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }
    }
}
