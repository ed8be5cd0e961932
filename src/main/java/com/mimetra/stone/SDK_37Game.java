/*
 * Connects a Unity game to an account, payment and support SDK, plus AppsFlyer for level tracking.
 * Its public methods can be reached through the static Instance; each one posts its work to the UI
 * thread and calls the SDK there. The SDK's callbacks are turned into JSON strings and sent to the
 * Unity object "game_sdk_api" through its "OnEvent" method. Each message has a "code" naming the
 * kind of reply and a "res"; for login, bind and purchase, res 1 means success. onCreate builds
 * and initialises the SDK object, and each lifecycle override passes the event on to it after
 * calling super, so SDK-backed calls need onCreate to have run first.
 */
package com.mimetra.stone;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.qualevel.gamesdk.AtlasGameSDKApi;
import com.qualevel.gamesdk.callback.SDKCallback;
import com.qualevel.gamesdk.callback.ShowViewCallback;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that hosts the Unity player and also serves as the bridge object: every reply to the
 * game goes through SendToUnity.
 */
public class SDK_37Game extends UnityPlayerActivity {
	public static final String TAG = "Unity";
	/**
	 * Set in the constructor, so it points at the most recently constructed activity and stays
	 * null until one exists.
	 */
	public static SDK_37Game Instance;
	/**
	 * These five fields are filled only inside the sqSDKInit callback and remain null until that
	 * callback fires.
	 */
	private String _BUNDLE;
	private String _GID;
	private String _PID;
	private String _PTCODE;
	private String _DEVICE;
	public SDK_37Game(){
		Instance = this;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "SDK_37Game.onCreate ....");
		// Must be assigned before anything else, because every bridge method except reportLevel,
		// and every lifecycle override, dereferences atlasGameSDKApi.
		atlasGameSDKApi = new AtlasGameSDKApi(AtlasGameSDKApi.PLATFORM.SQGames);
		atlasGameSDKApi.sqSDKInit(SDK_37Game.this, new SDKCallback() {
			@Override
			public void onResult(int i, Map<String, String> map) {
				// A key missing from the map yields null, which the string concatenation prints as
				// "null".
				Log.d(TAG, "----------sqSDKInit-------------" + map.get("bundle") + "  :" + map.get("gid") + "  :" + map.get("pid")+ " :" + map.get("ptCode")+ " :" + map.get("device"));
				_BUNDLE = map.get("bundle");
				_GID = map.get("gid");
				_PID = map.get("pid");
				_PTCODE = map.get("ptCode");
				_DEVICE = map.get("device");
			}
		});
		atlasGameSDKApi.onCreate(SDK_37Game.this);
	}

	// 往unity发送数据
	private void SendToUnity(String jsonData) {
		// Sends one string argument to the method "OnEvent" on the GameObject named
		// "game_sdk_api"; the game reads the "code" field to tell the replies apart.
		UnityPlayer.UnitySendMessage("game_sdk_api", "OnEvent", jsonData);
	}

	public String getName() {
		return "37game.stone";
	}

	//登陆成功回调
	private void loginSuccess(String loginMethod, Map<String, String> map){
		String userId = map.get("userId");
		String sign = map.get("sign");
		String timeStamp = map.get("timeStamp");
		String dev = map.get("dev");
		String gameCode = map.get("gameCode");
		String channelId = map.get("channelId");
		String GPName = map.get("GPName");//google info
		String FBName = map.get("FBName");//facebook info
		String isFBBind = map.get("isFBbind");
		String isGPBind = map.get("isGPbind");

		// If a JSONException occurs, only a stack trace is printed and the game receives no reply
		// for this login.
		try {
			JSONObject inf = new JSONObject();
			inf.put("code","loginRes");
			inf.put("res",1);
			inf.put("userId",userId);
			inf.put("sign",sign);
			inf.put("timeStamp",timeStamp);
			inf.put("dev",dev);
			inf.put("gameCode",gameCode);
			inf.put("channelId",channelId);
			inf.put("loginMethod",loginMethod);
			inf.put("GPName",GPName);
			inf.put("FBName",FBName );
			inf.put("isFBBind",isFBBind );
			inf.put("isGPBind",isGPBind );

			SendToUnity(inf.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	//登录失败回调
	private void loginFailed(String loginMethod, int code, Map<String, String> map){
			String msg = map.get("msg");
			try {
				JSONObject inf = new JSONObject();
				inf.put("code","loginRes");
				inf.put("res",code);
				inf.put("msg",msg);
				inf.put("loginMethod",loginMethod);
				SendToUnity(inf.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
	}

	//自动登录
	public void AutoLogin() {
		// The SDK call is made on the UI thread; the reply is sent from whatever thread the SDK
		// uses to invoke onResult.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				atlasGameSDKApi.sqSDKAutoLogin(SDK_37Game.this, new SDKCallback() {
					@Override
					public void onResult(int i, Map<String, String> map) {
						// Only a result of exactly 1 counts as success; 0, negative numbers and
						// every other value go to loginFailed with that value.
						if ( 1 == i ){
							loginSuccess("sdk_auto_login",map);
						}else{
							loginFailed("sdk_auto_login",i,map);
						}
					}
				});
			}

		});
	}

	//SDK登陆界面
	private void startSDKLoginView(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				atlasGameSDKApi.sqSDKPresentLoginView(SDK_37Game.this, new SDKCallback() {
					@Override
					public void onResult(int i, Map<String, String> map) {
						if ( 1 == i ){
							loginSuccess("sdk_login",map);
						}else{
							loginFailed("sdk_login",i,map);
						}
					}
				});
			}
		});
	}

	//切换账号（注销登录，进入登录）
	public  void switchAcoountLogin() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (atlasGameSDKApi.sqSDKhasLogin()) {
					atlasGameSDKApi.sqSDKLogout(SDK_37Game.this, new SDKCallback() {
						@Override
						public void onResult(int i, Map<String, String> map) {
							if (i == 1){
								startSDKLoginView();
							}
						}
					});
				}else {
					startSDKLoginView();
				}
			}
		});
	}

	//游客登录接口
	public void guestLogin() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				atlasGameSDKApi.sqSDKGuestLogin(SDK_37Game.this, new SDKCallback() {
					@Override
					public void onResult(int i, Map<String, String> map) {
						if ( 1 == i ){
							loginSuccess("guest",map);
						}else{
							loginFailed("guest",i,map);
						}
					}
				});
			}
		});
	}

	// google登录接口
	public void googleLogin() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				atlasGameSDKApi.sqSDKGoogleLoginV3(SDK_37Game.this, new SDKCallback() {
					@Override
					public void onResult(int i, Map<String, String> map) {
						if ( 1 == i ){
							loginSuccess("google",map);
						}else{
							loginFailed("google",i,map);
						}
					}
				});
			}
		});
	}

	// facebook登录接口
	public void facebookLogin() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				atlasGameSDKApi.sqSDKFacebookLoginV3(SDK_37Game.this, new SDKCallback() {
					@Override
					public void onResult(int i, Map<String, String> map) {
						if ( 1 == i ){
							loginSuccess("facebook",map);
						}else{
							loginFailed("facebook",i,map);
						}
					}
				});
			}
		});
	}

	//绑定/解绑成功的返回
	private void bindSuccess(String bindMethod, Boolean isBind, Map<String, String> map){
		String userId = map.get("userId");
		String dev = map.get("dev");
		String gameCode = map.get("gameCode");
		String isGPBind = map.get("isGPbind");
		String isFBBind = map.get("isFBbind");
		String isLogout = map.get("isLogout");//是否强制登出“0” : 否, “1” : 是
		String GPName = map.get("GPName");//google info
		String FBName = map.get("FBName");//facebook info
		// Used only for the log line below; the game receives the same data as JSON.
		String info = "userId:" + userId + "    \ndev:" + dev + "    \ngameCode:" + gameCode  + "    \nisGPBind:" + isGPBind + "    \nisFBBind:" + isFBBind + "    \nisLogout:" + isLogout + "    \nGPName:" + GPName + "    \nFBName:" + FBName ;
		Log.i(TAG, info);
		try {
			JSONObject inf = new JSONObject();
			if ( isBind ){
				inf.put("code","bindRes");
			}else{
				inf.put("code","unbindRes");
			}
			inf.put("res",1);
			inf.put("userId",userId);
			inf.put("dev",dev);
			inf.put("gameCode",gameCode);
			inf.put("isGPBind",isGPBind  );
			inf.put("isFBBind",isFBBind  );
			inf.put("isLogout",isLogout  );
			inf.put("GPName",GPName );
			inf.put("FBName",FBName );
			inf.put("bindMethod",bindMethod );
			SendToUnity(inf.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	//绑定/解绑失败的返回
	private void bindFailed(String bindMethod, Boolean isBind, int code, Map<String, String> map){
			String msg = map.get("msg");
			try {
				JSONObject inf = new JSONObject();
				if ( isBind ){
					inf.put("code","bindRes");
				}else{
					inf.put("code","unbindRes");
				}
				inf.put("res",code);
				inf.put("msg",msg);
				inf.put("bindMethod",bindMethod);
				SendToUnity(inf.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
	}

	//Google账号绑定
	public void googleBind() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				atlasGameSDKApi.sqSDKGoogleBind(SDK_37Game.this, new SDKCallback() {
					@Override
					public void onResult(int i, Map<String, String> map) {
						if ( 1 == i ){
							bindSuccess("google", true, map);
						}else{
							bindFailed("google",true, i, map);
						}
					}
				});
			}
		});
	}

	//face bind
	public void facebookBind() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				atlasGameSDKApi.sqSDKFacebookBind(SDK_37Game.this, new SDKCallback() {
					@Override
					public void onResult(int i, Map<String, String> map) {
						if ( 1 == i ){
							bindSuccess("facebook", true, map);
						}else{
							bindFailed("facebook",true, i, map);
						}
					}
				});
			}
		});
	}

	//google的解绑
	public void googleUnBind() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				atlasGameSDKApi.sqSDKGoogleUnbind(SDK_37Game.this, new SDKCallback() {
					@Override
					public void onResult(int i, Map<String, String> map) {
						if ( 1 == i ){
							bindSuccess("google",false, map);
						}else{
							bindFailed("google",false, i,map);
						}
					}
				});
			}
		});
	}

	//face的解绑
	public void facebookUnBind() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				atlasGameSDKApi.sqSDKFacebookUnbind(SDK_37Game.this, new SDKCallback() {
					@Override
					public void onResult(int i, Map<String, String> map) {
						if ( 1 == i ){
							bindSuccess("facebook",false, map);
						}else{
							bindFailed("facebook",false, i,map);
						}
					}
				});
			}
		});
	}

	//登出
	public void Logout() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				atlasGameSDKApi.sqSDKLogout(SDK_37Game.this, new SDKCallback() {
					@Override
					public void onResult(int i, Map<String, String> map) {
						try {
							JSONObject inf = new JSONObject();
							inf.put("code","logoutRes");
							inf.put("res",i);
							SendToUnity(inf.toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}

						if (i == 1){
							Log.i(TAG, "退出登录完成");
						}
					}
				});
			}
		});
	}

	// 用户资料界面点击
	public void requestSDKUserProfile() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				atlasGameSDKApi.sqSDKPresentUserCenterView(SDK_37Game.this, new ShowViewCallback() {
					@Override public void onViewShow() {
						Log.i(TAG, "userCenter: onViewShow");
						try {
							JSONObject inf = new JSONObject();
							inf.put("code","presentUserCenterRes");
							inf.put("res",0);
							inf.put("Method","show");
							SendToUnity(inf.toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					@Override public void onViewDismiss() {
						Log.i(TAG, "userCenter: onViewDismiss");
						try {
							JSONObject inf = new JSONObject();
							inf.put("code","presentUserCenterRes");
							inf.put("res",0);
							inf.put("Method","dismiss");
							SendToUnity(inf.toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}
		});
	}
	/**
	 * Same show/dismiss pattern as the user center, but for the SDK's FAQ view, with code
	 * "kefuChatRes".
	 */
	public void kefuChat() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				atlasGameSDKApi.sqSDKPresentFAQView(SDK_37Game.this, new ShowViewCallback() {
					@Override public void onViewShow() {
						Log.i(TAG, "faq: onViewShow");
						try {
							JSONObject inf = new JSONObject();
							inf.put("code","kefuChatRes");
							inf.put("res",0);
							inf.put("Method","show");
							SendToUnity(inf.toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override public void onViewDismiss() {
						Log.i(TAG, "faq: onViewDismiss");
						try {
							JSONObject inf = new JSONObject();
							inf.put("code","kefuChatRes");
							inf.put("res",0);
							inf.put("Method","dismiss");
							SendToUnity(inf.toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}
		});
	}
	/**
	 * Opens the SDK's game FAQ view and reports show/dismiss under code "faqRes".
	 */
	public void faq() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				atlasGameSDKApi.sqSDKPresentGameFAQView(SDK_37Game.this, new ShowViewCallback() {
					@Override public void onViewShow() {
						Log.i(TAG, "faq: onViewShow");
						try {
							JSONObject inf = new JSONObject();
							inf.put("code","faqRes");
							inf.put("res",0);
							inf.put("Method","show");
							SendToUnity(inf.toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override public void onViewDismiss() {
						Log.i(TAG, "faq: onViewDismiss");
						try {
							JSONObject inf = new JSONObject();
							inf.put("code","faqRes");
							inf.put("res",0);
							inf.put("Method","dismiss");
							SendToUnity(inf.toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}
		});
	}
	/**
	 * Here res is always 0; the answer is in "hasLogin" as the string "1" or "0", not a boolean.
	 */
	public void judgeHasLogin() {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String hasLogin;
				if (atlasGameSDKApi.sqSDKhasLogin()) {
					hasLogin = "1";
					Log.i(TAG, "当前已登录");
				} else {
					hasLogin = "0";
					Log.i(TAG, "当前未登录");
				}

				try {
					JSONObject inf = new JSONObject();
					inf.put("code","judgeHasLoginRes");
					inf.put("res",0);
					inf.put("hasLogin",hasLogin);
					SendToUnity(inf.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	// 上报服务器编号
	public void reportServerCode(String code) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				atlasGameSDKApi.sqSDKReportServerCode(SDK_37Game.this, code);
			}
		});

	}

	/**
	 * Assigned once in onCreate and used by every SDK-backed method and every lifecycle override.
	 */
	private AtlasGameSDKApi atlasGameSDKApi;
	// 上报当前玩家等级
	public void reportLevel(int level) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				/**
				 * appsflyer 上报
				 */
				Map<String, Object> eventValue = new HashMap<String, Object>();
				eventValue.put("af_level", String.valueOf(level));
				AppsFlyerLib.getInstance().trackEvent(SDK_37Game.this,"af_level_achieved", eventValue);
			}

		});

	}

	// 支付请求接口
	public void InAppPurchase(String roleId, String roleName, String level, String serverName, String goodId, String orderNo, String ownerData)  {
		runOnUiThread(new Runnable() {
			@Override public void run() {
				atlasGameSDKApi.sqSDKInAppPurchase(SDK_37Game.this,
						roleId,roleName,level,serverName,goodId,orderNo,ownerData, new SDKCallback() {
							@Override
							public void onResult(int i, Map<String, String> map) {
								if (1 == i) {
									String productId = map.get("productId");
									try {
										JSONObject inf = new JSONObject();
										inf.put("code","purchaseRes");
										inf.put("res",1);
										inf.put("productId",productId);
										SendToUnity(inf.toString());
									} catch (JSONException e) {
										e.printStackTrace();
									}
								} else {
									String msg = map.get("msg");
									try {
										JSONObject inf = new JSONObject();
										inf.put("code","purchaseRes");
										inf.put("res",0);
										inf.put("msg",msg);
										SendToUnity(inf.toString());
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
						});

			}
		});
	}
	/**
	 * Every lifecycle override calls super first and then passes the same event to the SDK, so the
	 * SDK sees the activity's states in the order Android delivers them.
	 */
	@Override
	protected void onStart() {
		Log.d(TAG, "----------onStart-------------");
		super.onStart();
		atlasGameSDKApi.onStart(this);
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "----------onResume-------------");
		super.onResume();
		atlasGameSDKApi.onResume(this);

	}

	@Override
	protected void onPause() {
		Log.d(TAG, "----------onPause-------------");
		super.onPause();
		atlasGameSDKApi.onPause(this);
	}

	@Override
	protected void onStop() {
		Log.d(TAG, "----------onStop-------------");
		super.onStop();
		atlasGameSDKApi.onStop(this);
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "----------onDestroy-------------");
		super.onDestroy();
		atlasGameSDKApi.onDestroy(this);
	}

	@Override
	protected void onRestart() {
		Log.d(TAG, "----------onRestart-------------");
		super.onRestart();
		atlasGameSDKApi.onRestart(this);
	}

	/**
	 * Passes every activity result to the SDK with its codes unchanged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "----------onActivityResult-------------");
		super.onActivityResult(requestCode, resultCode, data);
		atlasGameSDKApi.onActivityResult(this, requestCode, resultCode, data);
	}

}
