/*
 * Client for a cross-promotion game server. It registers the app to get a session token, fetches
 * the lists of promoted games with their artwork, and caches them in SQLite and in app storage; it
 * also starts app downloads, claims rewards and uploads statistics. Every server call is an
 * asynchronous OkHttp request whose callback runs off the UI thread, so dialogs are shown through
 * a Handler built in the constructor. Every call except registration needs a token, and a reply
 * code of 2 re-registers and then replays the call through a keyed callback map. loadDataFromDb
 * must supply the database before any game list reply is stored.
 */
package com.telnodex.zylib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telnodex.zylib.manager.DBManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each constructor call makes the new object the one getInstance returns. The fields below are
 * read and changed both by calls from the activity and by network callbacks.
 */
public class ZYGameServer {
    
    /**
     * A single OkHttp client is used for every request, including the image downloads.
     */
    private OkHttpClient client;
    private String _ZYChannelId;
    private String _ZYAppId;
    /**
     * Set only by createHeader during registration, and then sent again unchanged by addHeader on
     * every call that carries a token.
     */
    private String _ZYTransId;
    /**
     * Empty or null until a registration reply with code 0 arrives; isTokenActive checks this
     * field.
     */
    private String _ZYToken;
	/**
	 * Game details keyed by zyno. compareWith adds and replaces entries but never removes them, so
	 * games missing from a newer reply stay here and are written to the database again.
	 */
	private HashMap<String, ZYGameInfo> _adGameInfoDic;
	/**
	 * Rewards from the latest non-empty reward list reply; the reward dialog's adapter reads it
	 * live.
	 */
	private ArrayList<ZYAwardInfo> _rewardInfoArray;
	/**
	 * The zyno of each push-list game, in the server's order; it is rebuilt on each successful
	 * game list reply.
	 */
	private ArrayList<String> _adGameZynoArray;
	/**
	 * The zyno of each default-list game, in the server's order; it is rebuilt on each successful
	 * game list reply.
	 */
	private ArrayList<String> _adDefaultArray;
	/**
	 * URLs of images that a newer game record no longer uses. removeDownloadImg deletes their
	 * local files and then clears the list.
	 */
	private ArrayList<String> _adDisableImg;
	/**
	 * Queue of image URLs whose local file is missing. beginToDownload takes them one at a time
	 * from the front, and the list is never cleared as a whole.
	 */
	private ArrayList<String> _adLoadImgArray;
    
    public ArrayList<String> getDefaultArray() {
        return _adDefaultArray;
    }
    
	private static ZYGameServer mInstance = null;
	/**
	 * Returns null until the constructor has run once, so callers must check the result.
	 */
	public static ZYGameServer getInstance(){
    	if(mInstance == null){
    		return null;
    	}
    	return mInstance;
    }
	
    public HashMap<String, ZYGameInfo> getGameInfoDic() {
        return _adGameInfoDic;
    }
    
    public ArrayList<String> getGameZynoArray() {
        return _adGameZynoArray;
    }
    
    private Activity _activity;
    /**
     * Work waiting for a token, keyed by a name per operation. A second request with the same key
     * replaces the first, so only the last pending retry of each operation runs.
     */
    private HashMap<String, ZYTokenCall> _tokenCallDic;
    private ZYAwardCall _awardDelegate;
    /**
     * Keeps at most one registration request in flight. Callers that arrive meanwhile only add
     * their callback, and it runs when that request succeeds.
     */
    private boolean _isRegistering;
    
    /**
     * Assigned only by loadDataFromDb. storeAdGameInfo writes through it, so that method must run
     * before any game list reply comes back.
     */
    private SQLiteDatabase _db = null;
    
    /**
     * Key under which the time of the last successful statistics upload is saved in shared
     * preferences.
     */
    private final String ZYSTORE_DATE = "zongyistatistics";
    
    /**
     * The server base URL can be overridden with the system property zy.host; the default is used
     * otherwise.
     */
    private final String ZY_HOST = System.getProperty("zy.host", "http://www.gamepush-server.example");
    private final String ZY_URL_REGISTER = "/ZYGameServer/app/v1/login";
    private final String ZY_URL_MOREGAME = "/ZYGameServer/app/v1/gameInfo";
    private final String ZY_URL_JUMPDOWN = "/ZYGameServer/app/v1/gamePush/jump";
    /**
     * The reward list and the reward claim share this path: the list is fetched with GET and the
     * claim is sent with POST.
     */
    private final String ZY_URL_AWARDLIST = "/ZYGameServer/app/v1/gamePush/reward";
    private final String ZY_URL_GETAWARD = "/ZYGameServer/app/v1/gamePush/reward";
    private final String ZY_URL_STATISTICS = "/ZYGameServer/app/v1/gamePush/statistics";
    
    /**
     * The last zyno passed to jumpToDownload; registerTest registers with it.
     */
    private String _ZYTestZyno;
    /**
     * Comma-joined reward ids from the last reward list, for example "3,7". The claim button sends
     * this string as a single rid parameter.
     */
    private String _rewardRids;
 
    /**
     * The message codes below choose what the Handler does on the thread that built it.
     */
    private Handler mHandler = null;
    private final static int HANDLER_AWARD_ALERT = 1;
    private final static int HANDLER_TEST_REGISTER = 2;
    private final static int HANDLER_JUMP_URL = 3;
    
    /**
     * The Handler is built with no Looper argument, so it binds to the Looper of the constructing
     * thread. That is why the constructor must run on the UI thread for the dialogs and toasts to
     * work.
     */
    public ZYGameServer(Activity activity, String zyappid){
        
        client = new OkHttpClient();
        
		this._activity = activity;
		mInstance = this;
        
        _tokenCallDic = new HashMap<String, ZYTokenCall>();
        
        _adGameInfoDic = new HashMap<String, ZYGameInfo>();
        _rewardInfoArray = new ArrayList<ZYAwardInfo>();
        _adGameZynoArray = new ArrayList<String>();
        _adDefaultArray = new ArrayList<String>();
        _adDisableImg = new ArrayList<String>();
        _adLoadImgArray = new ArrayList<String>();
        
        _ZYAppId = zyappid;
        
        mHandler = new Handler(){
        	@Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
					case HANDLER_AWARD_ALERT:
						{								
							createRewardAlert();
						}
						break;
					case HANDLER_TEST_REGISTER:
						{							
							registerTestApp();
						}
						break;
                    case HANDLER_JUMP_URL:
                        {
                            // msg.obj holds the game's scheme string, put there by jumpToDownUrl.
                            String appName = (String)msg.obj;
                            Toast.makeText(_activity, appName + "正在下载", Toast.LENGTH_SHORT).show();
                        }
                        break;
				}
        		// The Handler base method is still called after the switch; unknown codes reach
        		// only that call.
        		super.handleMessage(msg);
			}	
        };
    }
    
    /**
     * Starts the main flow: registration first, then, once a token arrives, the game list request
     * and the statistics upload. The delegate is stored after the request starts, but the reply
     * always arrives later on another thread.
     */
    public void loadGameServer(String channel, ZYAwardCall awardDelegate){
        this._ZYChannelId = channel;
        // Built here on the calling thread and captured by the token callback; its uploadData runs
        // only after a successful registration.
        ZYAdStatistics adStatistics = new ZYAdStatistics(_activity);
        // The key "loadMoreGameInfo" is also used by the retry after token expiry. If that retry
        // replaces this callback, it reloads the game list without the statistics upload.
        this.registerMobile("loadMoreGameInfo",new ZYTokenCall() {
            @Override
            public void getTokenCall(String tokenStr) {
				loadMoreGameInfo();
				adStatistics.uploadData(_ZYAppId);
            }
        }); 
		this._awardDelegate = awardDelegate;
    }
    
    /**
     * Does nothing without a token. Otherwise it fetches the default and push lists, merges them
     * into the in-memory records, queues missing images, saves everything and starts the
     * downloads.
     */
    private void loadMoreGameInfo(){
    	if(isTokenActive()){
    		
			WindowManager wm = _activity.getWindowManager();
			String screenStyle = "portrait";
			// Landscape is reported only when the width is strictly greater than the height; for
			// example, a 1920 by 1080 display gives landscape and a square display gives portrait.
			if(wm.getDefaultDisplay().getWidth() > wm.getDefaultDisplay().getHeight()){
				screenStyle = "landscape";
			}
			
            String url = ZY_HOST + ZY_URL_MOREGAME + "?zyno=" + this._ZYAppId
            + "&channel=" + this._ZYChannelId
            + "&screen=" + screenStyle;  
            
            Request request = new Request.Builder()
            .url(url)
            .headers(Headers.of(this.addHeader()))
            .build();
            Log.d("互推","loadgame=>" + url + "?");
            client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override public void onFailure(Call call, IOException e) {
                    Log.d("互推","loadgame网络异常－" + e);
                }
    
                @Override public void onResponse(Call call, Response response) throws IOException {
                    // Runs on an OkHttp worker thread. Any parse error, a missing key or a code
                    // that is not a number goes to the catch below, which only prints it.
                    String retStr = response.body().string();
                    Log.d("互推","loadgame<=" + retStr);
                    
                    try {
                        JSONObject result = new JSONObject(retStr);
                        
                        String code = result.getString("code");
                        if(Integer.parseInt(code) == 0){
                            JSONObject defaultObj = result.getJSONObject("defaultList");
                            JSONArray defaultArray = defaultObj.getJSONArray("dataList");
                            
                            // The default list is rebuilt from scratch, but compareWith keeps old
                            // records in the map.
                            _adDefaultArray.clear();
                            if(defaultArray.length() > 0){
                                for(int i=0;i < defaultArray.length();i++){
                                    JSONObject zyobj = defaultArray.optJSONObject(i);
                                    // Type 1 marks a default-list record. A zyno found in both
                                    // lists ends up with the push-list record, because the second
                                    // loop replaces it in the map.
                                    ZYGameInfo info = getGameInfo(zyobj, 1);
                                    compareWith(info);
                                    
                                    _adDefaultArray.add(info.zyno);
                                    
                                    // Default entries need only their listImg; the check is by
                                    // file name, so a URL whose last segment matches a file
                                    // already stored is not downloaded again.
                                    String filePath = getFilePath(info.listImg);
                                    if(!fileExistsAtPath(filePath)){
                                        _adLoadImgArray.add(info.listImg);
                                    }
                                }
                            }
                                                        
                            JSONObject zyshowObj = result.getJSONObject("pushList");
                            JSONArray showArray = zyshowObj.getJSONArray("dataList");
                            
                            _adGameZynoArray.clear();					
                            if(showArray.length() > 0 ){
                                for(int i=0;i < showArray.length();i++){
                                    JSONObject zyobj = showArray.optJSONObject(i);
                                    // Type 2 marks a push-list record; four images are always
                                    // checked and rewardIcon is checked only when it is not empty.
                                    ZYGameInfo info = getGameInfo(zyobj, 2);
                                    compareWith(info);
                                    _adGameZynoArray.add(info.zyno);
                                    
                                    String filePath = getFilePath(info.button);
                                    if(!fileExistsAtPath(filePath)){
                                        _adLoadImgArray.add(info.button);
                                    }
                                    filePath = getFilePath(info.buttonFlash);
                                    if(!fileExistsAtPath(filePath)){
                                        _adLoadImgArray.add(info.buttonFlash);
                                    }
                                    filePath = getFilePath(info.triButton);
                                    if(!fileExistsAtPath(filePath)){
                                        _adLoadImgArray.add(info.triButton);
                                    }
                                    filePath = getFilePath(info.img);
                                    if(!fileExistsAtPath(filePath)){
                                        _adLoadImgArray.add(info.img);
                                    }
                                    if(!info.rewardIcon.equals("")){
                                        filePath = getFilePath(info.rewardIcon);
                                        if(!fileExistsAtPath(filePath)){
                                            _adLoadImgArray.add(info.rewardIcon);
                                        }
                                    }
                                }					
                            }
                            
                            // Saving comes before the download starts, so the database holds the
                            // new URLs even while their images are still downloading.
                            storeAdGameInfo();
                            beginToDownload();
                            
                        }else{ //2 代表token 过期
                            // Code 2 means the token has expired. The call re-registers and
                            // retries, and the server message is still logged below for every code
                            // other than 0.
                            if (Integer.parseInt(code) == 2) {
                                registerMobile("loadMoreGameInfo", new ZYTokenCall(){
                                    @Override
                                    public void getTokenCall(String tokenStr){
                                        loadMoreGameInfo();
                                    }
                                });
                            }              
                            String msg = result.getString("message");
                            Log.e("互推", msg);
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            });
    		    		
    	}
    }
    
    /**
     * storeKey and tokenCall are both needed for the callback to be queued; with either one null,
     * only the registration request is sent. A failed registration leaves the queued callbacks in
     * place until a later one succeeds.
     */
    private void registerMobile(String storeKey, ZYTokenCall tokenCall){
        
        if(storeKey != null && tokenCall != null) {
            _tokenCallDic.put(storeKey, tokenCall);
        }

        if (!_isRegistering) {
          _isRegistering = true;
          String url = ZY_HOST + ZY_URL_REGISTER;
          RequestBody formBody = new FormBody.Builder()
          .add("zyno", this._ZYAppId)
          .add("version", getVersion())
          .build();
          
          Request request = new Request.Builder()
          .url(url)
          .headers(Headers.of(this.createHeader()))
          .post(formBody)
          .build();
          Log.d("互推","register=>" + url + "?" + "zyno=" + this._ZYAppId + "&version=" + getVersion());
          client.newCall(request).enqueue(new okhttp3.Callback() {
              @Override public void onFailure(Call call, IOException e) {
                  // The flag is cleared on failure so that the next call can try again; nothing
                  // retries on its own.
                  _isRegistering = false;
                  Log.d("互推","register网络异常 - " + e);
              }
  
              @Override public void onResponse(Call call, Response response) throws IOException{
                      // The flag is cleared before parsing, so a reply that fails to parse also
                      // allows a new registration.
                      _isRegistering = false;                    
                      String retStr = response.body().string();
                      Log.d("互推","register<=" + retStr);
                      try {
                          JSONObject result = new JSONObject(retStr);
                          String code = result.getString("code");
                          if(Integer.parseInt(code) == 0){
                              _ZYToken = result.getString("token");
                              
                              // The queued callbacks run on this network thread, one after
                              // another, before the map is cleared. A callback added while this
                              // loop runs goes into the same map.
                              for(Map.Entry<String, ZYTokenCall> e : _tokenCallDic.entrySet() ){
                                  ZYTokenCall callObj = e.getValue();
                                  if(callObj != null){
                                      callObj.getTokenCall(_ZYToken);
                                  }                                
                              }
                              _tokenCallDic.clear();
                             
                          }else{
                              String msg = result.getString("message");
                              Log.e("互推", msg);
                          }
                      } catch (Exception exception) {
                          exception.printStackTrace();
                      }
                    }
          });
        }  
    }
    
    /**
     * The zyno must be a key of the game map, because info.version is read without a null check.
     * The jump to the app's URL runs right away and does not wait for this report to the server.
     */
    public void jumpToDownload(String zyno) {
        if (isTokenActive()) {
            this._ZYTestZyno = zyno;
            ZYGameInfo info = this._adGameInfoDic.get(zyno);
            String url = ZY_HOST + ZY_URL_JUMPDOWN;
            RequestBody formBody = new FormBody.Builder()
                .add("zyno", this._ZYAppId)
                .add("pushZyno", zyno)
                .add("pushVersion", info.version).build();
          
            Request request = new Request.Builder()
                    .url(url)
                    .headers(Headers.of(this.addHeader()))
                    .post(formBody)
                    .build();
            Log.d("互推",
                    "jumpDownload=>" + url
                            + "?" + "zyno=" + this._ZYAppId
                            + "&pushZyno=" + zyno
                            + "&pushVersion=" + info.version);
            client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }
                
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String retStr = response.body().string();
                    Log.d("互推", "jumpDownload<=" + retStr);
                    
                    try {
                        JSONObject result = new JSONObject(retStr);
                        
                        String code = result.getString("code");
                        if(Integer.parseInt(code) == 0){
                            Log.d("互推", "跳转调用");
                        }else { //2 代表token 过期
                            if (Integer.parseInt(code) == 2) {
                                // The retry calls jumpToDownload again, so the store page or
                                // download is opened a second time after re-registration.
                                registerMobile("jumpToDownload", new ZYTokenCall(){
                                    @Override
                                    public void getTokenCall(String tokenStr){
                                        jumpToDownload(zyno);
                                    }
                                });
                            }              
                            String msg = result.getString("message");
                            Log.e("互推", msg);
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            });
            
            jumpToDownUrl(info);
          
        }
    }
    
    public void jumpToDownUrl(ZYGameInfo info){
		String url = info.url;

		String[] urlParts = url.split("[/]");
		
		if(urlParts[0].equals("market:")) {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW,uri);
			_activity.startActivity(intent);
		}else{
			String name = urlParts[urlParts.length-1];
			String tofilePath = Environment.getExternalStorageDirectory().getPath() + "/Download/"+name;
			// An installed package only shows a toast. If external storage is not mounted, nothing
			// happens at all.
			if(checkPackage(info.packageName)){
				Toast.makeText(_activity,"您已经安装这个应用了", Toast.LENGTH_SHORT).show();
			}else{
				if(isExsitsdDir()){
					// A previously downloaded APK with the same file name is installed directly
					// instead of being downloaded again.
					if(fileExistsAtPath(tofilePath)){
						installApk(_activity, tofilePath);
					}else{
						Intent intent = new Intent(_activity, DownloadRecommdAppService.class);
						intent.putExtra("download_url", url);
						intent.putExtra("apkName", name);
						intent.putExtra("gameName", info.scheme);
						_activity.startService(intent);
                        
                        // startService can run on any thread, but the toast is sent through the
                        // Handler so that it shows on the Handler's thread.
                        Message message = new Message();
            	        message.what = HANDLER_JUMP_URL;
                        message.obj = info.scheme;
            	        mHandler.sendMessage(message);
					}
				}
			}
		}
	}
    
    /**
     * Static, so it is usable with any Context. NEW_TASK is added so that a context that is not an
     * Activity can start the installer.
     */
    static void installApk(Context context, String filePath){
        File file = new File(filePath);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }
    
    /**
     * Fetches the rewards waiting for this app and channel; a non-empty list replaces the stored
     * rewards and opens the claim dialog on the Handler thread.
     */
    public void getRewardList() {
        
        if (isTokenActive()) {
            String url = ZY_HOST + ZY_URL_AWARDLIST + "?zyno=" + this._ZYAppId + "&channel=" + this._ZYChannelId;
            
            Request request = new Request.Builder()
            .url(url)
            .headers(Headers.of(this.addHeader()))
            .build();
            Log.d("互推","getReward=>" + url);
            client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override public void onFailure(Call call, IOException e) {
                }
    
                @Override public void onResponse(Call call, Response response) throws IOException {
                    String retStr = response.body().string();
                    
                    Log.d("互推","getReward<=" + retStr);
                    try {
                        JSONObject result = new JSONObject(retStr);
            
                        String code = result.getString("code");
                        if(Integer.parseInt(code) == 0){
                            JSONArray array = result.getJSONArray("dataList");
                            // An empty list keeps the previous rewards and rid string and shows no
                            // dialog.
                            if(array.length() > 0 ){
                                _rewardRids = "";
                                _rewardInfoArray.clear();
                                for(int i=0; i< array.length();i++){
                                    JSONObject zyobj=array.optJSONObject(i);
                                    ZYAwardInfo info = getAwardInfo(zyobj);
                                    _rewardInfoArray.add(info);
                                    // Every id is followed by a comma; for example, rids 3 and 7
                                    // give "3,7,". The list is non-empty here, so the trim below
                                    // always has a comma to remove.
                                    _rewardRids += info.rid + ",";
                                }
                                
                                // drop the trailing comma
                                _rewardRids = _rewardRids.substring(0, _rewardRids.length() - 1);
            
            					// The adapter reads _rewardInfoArray when the dialog builds its
            					// rows, so the list must be filled before this message is sent.
            					Message message = new Message();
            					message.what = HANDLER_AWARD_ALERT;
            					mHandler.sendMessage(message);
                            }
                            
                        }else{ //2 代表token 过期
                            if (Integer.parseInt(code) == 2) {
                                registerMobile("getRewardList", new ZYTokenCall(){
                                    @Override
                                    public void getTokenCall(String tokenStr){
                                        getRewardList();
                                    }
                                });
                            }              
                            String msg = result.getString("message");
                            Log.e("互推", msg);
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            });
        }
    }
    
    /**
     * rid may be several ids joined by commas, as built in getRewardList. The rewards the server
     * grants are handed to the delegate on the network thread.
     */
    private void receiveReward(String rid) {
        
        if (isTokenActive()) {
            RequestBody formBody = new FormBody.Builder()
                .add("zyno", this._ZYAppId)
                .add("rid", rid)
                .add("channel", this._ZYChannelId).build();
            
            String url = ZY_HOST + ZY_URL_GETAWARD;
            
            Request request = new Request.Builder().url(url)
                .headers(Headers.of(this.addHeader())).post(formBody).build();
            Log.d("互推",
                    "receiveReward=>" + url
                            + "?" + "zyno=" + this._ZYAppId
                            + "&channel=" + this._ZYChannelId);
            client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }
                
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String retStr = response.body().string();
                    Log.d("互推", "receiveReward<=" + retStr);
                    
                    try {
                        JSONObject result = new JSONObject(retStr);
                            
                        String code = result.getString("code");
                        if(Integer.parseInt(code) == 0){
                            JSONArray array = result.getJSONArray("dataList");
                            // An empty granted list does not call the delegate.
                            if(array.length() > 0 ){
                                ArrayList<ZYAwardInfo> infoArray = new ArrayList<ZYAwardInfo>();
                                
                                for(int i=0; i< array.length();i++){
                                    JSONObject zyobj=array.optJSONObject(i);
                                    ZYAwardInfo info = getAwardInfo(zyobj);
                                    
                                    infoArray.add(info);
                                }
                                
                                if(_awardDelegate != null){
                                    _awardDelegate.awardCall(infoArray);
                                }
                            }
                            
                        }else { //2 代表token 过期
                            if (Integer.parseInt(code) == 2) {
                                registerMobile("receiveReward", new ZYTokenCall(){
                                    @Override
                                    public void getTokenCall(String tokenStr){
                                        receiveReward(rid);
                                    }
                                });
                            }              
                            String msg = result.getString("message");
                            Log.e("互推", msg);
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            });
        
        }
    }
    
    /**
     * Registers _ZYTestZyno instead of this app's zyno. It takes its headers from addHeader, so
     * the token and transId of the current session are sent. Success shows a dialog through the
     * Handler.
     */
    public void registerTest() {
        
        RequestBody formBody = new FormBody.Builder()
        .add("zyno", this._ZYTestZyno)
        .add("version", "9.1")
        .build();
        
        String url = ZY_HOST + ZY_URL_REGISTER;
        
        Request request = new Request.Builder()
        .url(url)
        .headers(Headers.of(this.addHeader()))
        .post(formBody)
        .build();
        Log.d("互推",
                "register=>" + url
                        + "?" + formBody.toString());
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("互推","register网络异常 - " + e);
            }
            
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String retStr = response.body().string();
                _isRegistering = false;
                Log.d("互推", "register<=" + retStr);
                try {
                    JSONObject result = new JSONObject(retStr);
                    String code = result.getString("code");
                    if(Integer.parseInt(code) == 0){
                        Message message = new Message();
						message.what = HANDLER_TEST_REGISTER;
						mHandler.sendMessage(message);
                    }else{
                        String msg = result.getString("message");
                        Log.e("互推", msg);
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        });
    }
    
    private void registerTestApp(){
        new AlertDialog.Builder(_activity)
            .setTitle("测试注册成功")
            .setNegativeButton("好的",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    }).create().show();
    }
    
    /**
     * True only for a token that is neither null nor empty; every server call except registration
     * checks this first.
     */
    private boolean isTokenActive(){
        boolean result = false;
        if(_ZYToken != null && !_ZYToken.equals("")){
            result = true;
        }
        return result;
    } 
    
	/**
	 * The random transId is in the range 100000 to 1099999, because nextInt(1000000) gives 0 to
	 * 999999 and 100000 is added. It is stored so that addHeader sends the same value for the rest
	 * of the session.
	 */
	private HashMap<String, String> createHeader(){     
        HashMap<String, String> headers = new HashMap<String, String>();
        int tranId = new Random().nextInt(1000000) + 100000;
        this._ZYTransId = tranId + "";
        headers.put("transId", this._ZYTransId);
        headers.put("idfa", getIdfv());
        headers.put("idfv", getIdfa());
        headers.put("openudid", getIdfv());
        headers.put("zyos", "android");
        headers.put("language", getLanguage());
        headers.put("deviceName", "King");
        Log.d("互推","header:" + headers);
        return  headers;
    }
	
    /**
     * Sends the transId saved by createHeader. All callers check for a token first, and a token
     * only exists after createHeader has run.
     */
    private HashMap<String, String> addHeader(){
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("transId", this._ZYTransId);
        headers.put("idfa", getIdfv());
        headers.put("idfv", getIdfa());
        headers.put("openudid", getIdfv());
        headers.put("zyos", "android");
        headers.put("language", getLanguage());
        headers.put("token", this._ZYToken);
        headers.put("deviceName", "King");
        // the session token is kept out of the log
        HashMap<String, String> loggedHeaders = new HashMap<String, String>(headers);
        loggedHeaders.remove("token");
        Log.d("互推","header:" + loggedHeaders);
        return  headers;
    }
    
    /**
     * Every key read with getString or getInt must be present, or a JSONException goes to the
     * caller's catch. loadType 1 sets only defdate and 2 sets only pushdate; the other field keeps
     * whatever ZYGameInfo starts with.
     */
    private ZYGameInfo getGameInfo(JSONObject result, int loadType) throws JSONException{
    	ZYGameInfo info = new ZYGameInfo();
    	
        info.button = result.getString("button");
        info.buttonFlash = result.getString("buttonFlash");
        info.triButton = result.getString("triButton");
        info.buttonType = result.getInt("buttonType");
        info.img = result.getString("img");
        info.listImg = result.getString("listImg");
        info.packageName = result.getString("packageName");
        info.reward = result.getInt("reward");
        info.rewardIcon = result.getString("rewardIcon");
        info.rewardId = result.getString("rewardId");
        info.rewardName = result.getString("rewardName");
        info.scheme = result.getString("scheme");
        info.url = result.getString("url");
        info.version = result.getString("version");
        info.zyno = result.getString("zyno");
        
        if(loadType == 1){
        	info.defdate = "20100125";
        }else if(loadType == 2){
            info.pushdate = "20100125";
        }
        
        return info;
    }
    
	private ZYAwardInfo getAwardInfo(JSONObject zyobj) throws JSONException{
		ZYAwardInfo info = new ZYAwardInfo();
		info.rid = zyobj.getInt("rid");
		// reward arrives as a string and is parsed; a value that is not a number throws
		// NumberFormatException, which the caller's catch block handles.
		info.reward = Integer.parseInt(zyobj.getString("reward"));
		info.rewardIcon = zyobj.getString("rewardIcon");
		info.rewardId = zyobj.getString("rewardId");
		info.rewardName = zyobj.getString("rewardName");
		info.zyno = zyobj.getString("zyno");
		return info;
	}
	
    /**
     * Any exception while checking is swallowed and reported as false.
     */
    public boolean fileExistsAtPath(String path){
        boolean fileexist = false;
        try{
            File f = new File(path);
            if(f.exists())
            {
                fileexist = true;
            }
        }
        catch(Exception e){
        }
        return fileexist;
    }
	
    /**
     * Deletes only regular files; a directory or a missing path returns false.
     */
    public boolean removeItemAtPath(String path){
	    File dirImgFile = new File(path);
	    boolean deletestate = false;
	    if(dirImgFile.isFile()&&dirImgFile.exists()){
		    deletestate = dirImgFile.delete();
	    }
	    return deletestate;
    }
    
    private String getFileName(String url){
        String filename = url;
        int index = url.lastIndexOf("/");
        if(index >= 0){
        	filename = url.substring(index + 1,url.length());
        }
        return filename;
    }
    
    public void ImageDateCheck(){
        
    }
    
    /**
     * Deletes the local files of images marked as replaced by compareWith; it runs before every
     * download step.
     */
    private void removeDownloadImg(){
    	ImageDateCheck();
    	if(_adDisableImg.size() > 0){
    		for(int i = 0; i < _adDisableImg.size(); i++){
    			String path = _adDisableImg.get(i);
    			removeItemAtPath(getFilePath(path));
    		}
    		
    		_adDisableImg.clear();
    	}
    }
    
    /**
     * For a zyno already known, each image URL that changed has its old URL queued for deletion.
     * The new record then replaces the old one either way.
     */
    private void compareWith(ZYGameInfo info){
		if(_adGameInfoDic.containsKey(info.zyno)){
			ZYGameInfo oldinfo = _adGameInfoDic.get(info.zyno); 

			if(!oldinfo.button.equals(info.button)){
				_adDisableImg.add(oldinfo.button);
			}
			if(!oldinfo.buttonFlash.equals(info.buttonFlash)){
				_adDisableImg.add(oldinfo.buttonFlash);
			}
			if(!oldinfo.triButton.equals(info.triButton)){
				_adDisableImg.add(oldinfo.triButton);
			}
			if(!oldinfo.img.equals(info.img)){
				_adDisableImg.add(oldinfo.img);
			}
			if(!oldinfo.listImg.equals(info.listImg)){
				_adDisableImg.add(oldinfo.listImg);
			}
			
			// A reward icon is queued only when both the old and the new icon are set and differ,
			// so adding or dropping an icon leaves the old file in place.
			if(!oldinfo.rewardIcon.equals("") && !info.rewardIcon.equals("")
				&& !oldinfo.rewardIcon.equals(info.rewardIcon)){
				_adDisableImg.add(oldinfo.rewardIcon);
			}
			
			_adGameInfoDic.put(info.zyno,info);
		}else{			
			_adGameInfoDic.put(info.zyno,info);
		}
			
    }
	
	private void execSql(String sql,boolean changedb){
		_db.execSQL(sql);
	}
	
	/**
	 * One row per reward: icon, name and amount, laid out horizontally.
	 */
	private class tableAdapter extends BaseAdapter{
        /**
         * The view fields hold the current row's views during a single getView call; no other code
         * uses them.
         */
        private Context _context;
        private ImageView _viewBtn;
        private TextView _nameView;
        private TextView _countView;
        
        public tableAdapter(Context conx){
            this._context = conx;
        }
    
        @Override
        public int getCount() {
            return _rewardInfoArray.size();
        }
    
        /**
         * No item objects or ids are provided; the rows read _rewardInfoArray directly by
         * position.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }
    
        @Override
        public long getItemId(int position) {
            return 0;
        }
    
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            
            // New rows keep the ImageView as their tag. Reused rows find the two TextViews at
            // child positions 1 and 2, so the order in which the views are added must not change.
            if (convertView == null) {
                LinearLayout layout = new LinearLayout(this._context);
                _viewBtn = new ImageView(this._context);
                _viewBtn.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                layout.addView(_viewBtn);
                _nameView = new TextView(this._context);
                layout.addView(_nameView);
                _countView = new TextView(this._context);
                layout.addView(_countView);
                convertView = layout;
                convertView.setTag(_viewBtn);
            }else {
                //取出复用的holder
                _viewBtn = (ImageView) convertView.getTag();
                _nameView = (TextView) ((LinearLayout) convertView).getChildAt(1);
                _countView = (TextView) ((LinearLayout) convertView).getChildAt(2);
            }
            
            ZYAwardInfo info = _rewardInfoArray.get(position);
            String curImgPath = getFilePath(info.rewardIcon);
            
            // decodeFile returns null when the icon has not been downloaded yet, and the row is
            // then shown without an image.
            Bitmap iconBitmap = BitmapFactory.decodeFile(curImgPath);
            LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The icon is set to 40 by 40, a size given in pixels, not dp.
            para.width = 40;
            para.height = 40;
            _viewBtn.setImageBitmap(iconBitmap);
            _viewBtn.setLayoutParams(para);
            
            _nameView.setText(info.rewardName);
            
            _countView.setText(info.reward + "");
                                
            return convertView;
         }
     }
	
    /**
     * Must run on the Handler's thread. The dialog cannot be dismissed by touching outside it, and
     * its only button claims every listed reward at once.
     */
    private void createRewardAlert(){
		LinearLayout layout = new LinearLayout(_activity);
		layout.setLayoutParams(new LinearLayout.LayoutParams(
			                LinearLayout.LayoutParams.FILL_PARENT,
			                LinearLayout.LayoutParams.WRAP_CONTENT));
		
		ListView listView = new ListView(_activity);
		listView.setFadingEdgeLength(0);
		
        listView.setAdapter(new tableAdapter(_activity));
				
        layout.addView(listView);
		
		AlertDialog dialog = new AlertDialog.Builder(_activity) 
						     .setTitle("下载奖励")
							 .setView(layout)
						     .setNegativeButton("领取", 
						    	        new DialogInterface.OnClickListener() { 
									         public void onClick(DialogInterface dialog, int whichButton) { 
									             receiveReward(_rewardRids);
									         } 
                           }).create(); 
						 
		dialog.setCanceledOnTouchOutside(false);         
		dialog.show();
	}
	
    /**
     * Null or empty names count as not installed. GET_UNINSTALLED_PACKAGES also counts an app that
     * was removed but kept its data as installed.
     */
    public boolean checkPackage(String packageName) {  
        if (packageName == null || "".equals(packageName))  
            return false;  
        try {  
            PackageManager manager = _activity.getPackageManager();
            manager.getApplicationInfo(packageName,PackageManager.GET_UNINSTALLED_PACKAGES);  
            return true;  
        } catch (PackageManager.NameNotFoundException e) {  
            return false;  
        }  
    }
	
    public String getFilePath(String url){
		String path = url;
		
        int index = url.lastIndexOf("/");
        if(index >= 0){
        	path = url.substring(index + 1,url.length());
        }
        
        File filesDir = _activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        
        return filesDir + "/images/" + path;
    }
	
	/**
	 * Each call downloads at most one image, and each finished download calls this again, so the
	 * queue is worked through one file at a time.
	 */
	private void beginToDownload(){
		removeDownloadImg();
		if(_adLoadImgArray.size() >0 ){
			String imgurl = _adLoadImgArray.get(0);
			Log.d("互推", "开始下载" + imgurl);
			downloadImage(imgurl);
			// Removing by value drops the first matching entry, which is the one just taken from
			// index 0.
			_adLoadImgArray.remove(imgurl);
		}
	}
	
	private void downloadImage(final String url){
        Request request = new Request.Builder().url(url).build();
        Log.d("互推", "默认下载地址:" + url);
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failed request moves on to the next image; the failed URL is not queued again.
                beginToDownload();
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len = 0;
                FileOutputStream fos = null;
                try {
                    is = response.body().byteStream();
                    
                    String filename = getFileName(url);
                    
                    String strpath = _activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/images";
                    File path = new File(strpath);
                    // The folder is created here on first use, because getFilePath only builds the
                    // path.
                    if (!path.exists()) {
                        path.mkdirs();
                    }
                    
                    Log.d("互推","File downloaded to:" + strpath + filename);
                    
                    File file = new File(strpath, filename);         
                    fos = new FileOutputStream(file);
                    while ((len = is.read(buf)) != -1) {                
                        fos.write(buf, 0, len);
                    }
                    fos.flush();
                    
                    // The next download is started while this stream is still open; both streams
                    // are closed in the finally block after that call returns.
                    beginToDownload();						
                }catch (IOException e) {
                    e.printStackTrace();
                    beginToDownload();
                }finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (fos != null) {
                        try {
                             fos.close();
                         } catch (IOException e) {
                             e.printStackTrace();
                         }
                     }
                }
            }
        });
	}
	
	/**
	 * True only when external storage is mounted for reading and writing.
	 */
	public boolean isExsitsdDir(){
	    if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
	    	return true;
	    }
	    return false;
	}
	
	/**
	 * Replaces the contents of all three tables with the in-memory state, on the network thread.
	 * Every game record in the map is written, including those no longer in either list.
	 */
	private void storeAdGameInfo(){
		
		_db.delete("adgame", null, null);
		
		if(_adGameInfoDic.size() >0){
			for(String key:_adGameInfoDic.keySet()){
				ZYGameInfo info = _adGameInfoDic.get(key);
				ContentValues values = new ContentValues();
				
				values.put("zyno",info.zyno);
				values.put("scheme",info.scheme);
				values.put("button",info.button);
				values.put("buttonFlash",info.buttonFlash);
                values.put("triButton",info.triButton);
				values.put("buttonType",info.buttonType);
				values.put("img",info.img);
				values.put("listImg",info.listImg);
				values.put("packageName",info.packageName);
				// The reward columns are lowercase, and loadDataFromDb reads them under the same
				// names.
				values.put("rewardicon",info.rewardIcon);
				values.put("rewardid",info.rewardId);
				values.put("rewardname",info.rewardName);
				values.put("reward",info.reward);
				values.put("url",info.url);
				values.put("version",info.version);
				values.put("pushdate",info.pushdate);
				values.put("defdate",info.defdate);
				_db.insert("adgame", null, values);
			}
		}
		
		_db.delete("showlist", null, null);
		if(_adGameZynoArray.size() > 0){
			for(int i = 0; i < _adGameZynoArray.size(); i++){
				ContentValues values = new ContentValues();
				values.put("zyno",_adGameZynoArray.get(i));
				_db.insert("showlist", null, values);
			}
		}
		
		_db.delete("defaultlist", null, null);
		if(_adDefaultArray.size() > 0){
			for(int i = 0; i < _adDefaultArray.size(); i++){
				ContentValues values = new ContentValues();
				values.put("zyno",_adDefaultArray.get(i));
				_db.insert("defaultlist", null, values);
			}
		}
	}
		
	/**
	 * Keeps the database for later writes and replaces the in-memory records and both lists with
	 * the stored copy. It is meant to run before loadGameServer, so the cached games are ready
	 * before the server answers.
	 */
	public void loadDataFromDb( SQLiteDatabase db){
		
        this._db = db;
		
        _adGameInfoDic.clear();
		
        Cursor gameCursor = db.query("adgame", new String[]{"zyno","scheme","packageName","version","url","button","buttonFlash","triButton","buttonType","img",
    		"listImg","rewardid","rewardicon","rewardname","reward","pushdate","defdate"} , null, null, null, null, null);
        while(gameCursor.moveToNext()){
        	ZYGameInfo info = new ZYGameInfo();
        	info.zyno = gameCursor.getString(gameCursor.getColumnIndex("zyno"));
        	info.scheme = gameCursor.getString(gameCursor.getColumnIndex("scheme"));
        	info.packageName = gameCursor.getString(gameCursor.getColumnIndex("packageName"));
        	info.version = gameCursor.getString(gameCursor.getColumnIndex("version"));
        	info.url = gameCursor.getString(gameCursor.getColumnIndex("url"));
            

            info.button = gameCursor.getString(gameCursor.getColumnIndex("button"));
            info.buttonFlash = gameCursor.getString(gameCursor.getColumnIndex("buttonFlash"));
            info.triButton = gameCursor.getString(gameCursor.getColumnIndex("triButton"));
            info.buttonType = gameCursor.getInt(gameCursor.getColumnIndex("buttonType"));
            info.img = gameCursor.getString(gameCursor.getColumnIndex("img"));
            info.listImg = gameCursor.getString(gameCursor.getColumnIndex("listImg"));
            

            info.rewardId = gameCursor.getString(gameCursor.getColumnIndex("rewardid"));
            info.rewardName = gameCursor.getString(gameCursor.getColumnIndex("rewardname"));
            info.rewardIcon = gameCursor.getString(gameCursor.getColumnIndex("rewardicon"));
            info.reward = gameCursor.getInt(gameCursor.getColumnIndex("reward"));
            info.pushdate = gameCursor.getString(gameCursor.getColumnIndex("pushdate"));
            info.defdate = gameCursor.getString(gameCursor.getColumnIndex("defdate"));
            
			_adGameInfoDic.put(info.zyno,info);
		}
		
		Log.d("互推","本地数据库adgame读取成功");
		gameCursor.close();
		
		_adGameZynoArray.clear();
        Cursor showCursor = db.query("showlist", new String[]{"zyno"}, null, null, null, null, null);
        while(showCursor.moveToNext()){
        	String zyno = showCursor.getString(showCursor.getColumnIndex("zyno"));
			_adGameZynoArray.add(zyno);
		}
		
		Log.d("互推","本地数据库showlist读取成功");
		showCursor.close();
		
		_adDefaultArray.clear();
		Cursor defaultCursor = db.query("defaultlist", new String[]{"zyno"}, null, null, null, null, null);
        while(defaultCursor.moveToNext()){
        	String zyno = defaultCursor.getString(defaultCursor.getColumnIndex("zyno"));
			_adDefaultArray.add(zyno);
		}
		Log.d("互推","本地数据库defaultlist读取成功");
		defaultCursor.close();	
	}

    
    /**
     * Posts the JSON body as given. On success it deletes the stored statistics through DBManager
     * and saves the current time under ZYSTORE_DATE. A retry after token expiry sends the same
     * object again.
     */
    public void statisticsApp(final JSONObject statistics) {
        
        if (isTokenActive()) {
            RequestBody body  = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), statistics.toString());
                    
            String url = ZY_HOST + ZY_URL_STATISTICS;
            
            Request request = new Request.Builder().url(url)
                .headers(Headers.of(this.addHeader())).post(body).build();
            Log.d("互推",
                    "statisticsApp=>" + url
                            + "?");
            client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String retStr = response.body().string();
                    Log.d("互推","statisticsApp<=" + retStr);

                    try {
                        JSONObject result = new JSONObject(retStr);
                        String code = result.getString("code");
                        
                        if(Integer.parseInt(code) == 0){
                        	  Log.d("互推","statisticsApp上传成功");
                        	  DBManager.shareManager().deleteStatisticsData();
                        	  Date date=new Date(System.currentTimeMillis());
                        	  SimpleDateFormat sdf=new SimpleDateFormat("yyyy年MM月dd日");
                        	  SharedPreferences settings = _activity.getSharedPreferences("TelnoDex", Context.MODE_PRIVATE);
                        	  settings.edit()
                            	  .putString(ZYSTORE_DATE,date.toString())
                            	  .apply();
                        	  
                        }else { //2 代表token 过期
                            if (Integer.parseInt(code) == 2) {
                                registerMobile("statisticsApp", new ZYTokenCall(){
                                    @Override
                                    public void getTokenCall(String tokenStr){
                                        statisticsApp(statistics);
                                    }
                                });
                            }              
                            String msg = result.getString("message");
                            Log.e("互推", msg);
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
                });
        }
    }
	
    public void onResume(){
        this.getRewardList();
    }
	
    /**
     * Returns "unknow" if the app's own package info cannot be read.
     */
    public String getVersion() {
        String versionName = "unknow";
        try {
        	versionName = _activity.getPackageManager().getPackageInfo(_activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }
	
    /**
     * Runs cat on the wlan0 address file and returns its first line, trimmed. It returns an empty
     * string if the command fails or prints nothing.
     */
    public String getOpenUdid() {
        String MAC = "";
        try {
            Process exec = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address ");
            InputStreamReader ir = new InputStreamReader(exec.getInputStream());
            LineNumberReader input = new LineNumberReader(ir);
            String line = "";

            while (line != null) {
                line = input.readLine();
                if (line != null) {
                    MAC = line.trim();
                    break;
                }
            }
            input.close();
            exec.destroy();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        return MAC;
    }
	
    public String getLanguage(){
        return Locale.getDefault().getLanguage();
    }
	
    /**
     * Reads the telephony device id. Any exception, such as a missing phone permission, is caught
     * and an empty string is returned.
     */
    public String getIdfa(){
    	
    	String identifier = "";
        
    		try{
    			TelephonyManager tm = (TelephonyManager) _activity.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm.getDeviceId() != null) {
                	identifier = tm.getDeviceId();
                } 
            }catch(Exception e){
    			e.printStackTrace();
            }
    	
        return identifier;
    }
	
    /**
     * Reads ANDROID_ID. The value is appended to an empty string, so a null result becomes the
     * text "null", while an exception leaves the string empty.
     */
    public String getIdfv(){
    	String device_id = "";
    		try{
    			device_id += Settings.Secure.getString(this._activity.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            } catch(Exception e){
    			e.printStackTrace();
            }
    	
        return device_id;
    }

}
