/*
 * Lets subclasses share a title, text, image and link to Weibo or WeChat, and run Weibo
 * single-sign-on authorization. onCreate builds the Weibo auth object and share API and registers
 * with WeChat, so every share or auth call depends on it having run first. shareToWeibo checks the
 * client and picks the multi-message or single-message builder by the client's reported support
 * level. shareToWx builds either a webpage message with a thumbnail or a plain text message.
 * Results return through onActivityResult (SSO), onNewIntent and onResponse (share outcome), and
 * AuthListener passes tokens to the OnWeiboAuthListener given to weiboAuth.
 */
package com.wu.family;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboDownloadListener;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.exception.WeiboShareException;
import com.sina.weibo.sdk.utils.Utility;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.wu.family.config.AccessTokenKeeper;
import com.wu.family.utils.ToastUtil;
import com.wu.family.utils.Util;
import com.wu.family.utils.ze.LoadBitmapMgr;

import java.io.InputStream;
import java.net.URL;

/**
 * 分享公共类
 * 
 */
public class BaseShareActivity extends BasePhotoActivity implements IWeiboHandler.Response {
	

	
	// IWeiboAPI 是第三方应用和微博客户端交互的接口
	private IWeiboShareAPI  mWeiboShareAPI = null;
	/**
	 * Created once in onCreate; each SSO handler made by weiboAuth wraps it.
	 */
	private WeiboAuth mWeiboAuth;
    /**
     * Set only by weiboAuth, so until the first authorization onActivityResult forwards nothing to
     * it.
     */
    private SsoHandler mSsoHandler;
    /**
     * Listener from the most recent weiboAuth call; AuthListener reads it when the SSO result
     * arrives, so a later call replaces who is notified.
     */
    private OnWeiboAuthListener onWeiboAuthListener;
    

	/**
	 * Edge length in pixels of the square thumbnails built for both Weibo and WeChat; images are
	 * scaled to 150x150 whatever their aspect ratio.
	 */
	private static final int THUMB_SIZE = 150;
	private String WXAPP_ID="YOUR_WX_APP_ID";// 替换成你的APPID
	/**
	 * Created by regToWx in onCreate; both shareToWx overloads use it directly.
	 */
	private IWXAPI api;

	/**
	 * Selects the WeChat scene: FRIENDCIRCLE maps to the timeline, any other value to a single
	 * chat session.
	 */
	public static enum WxShareType  { 
		FRIEND,//分享到朋友 
		FRIENDCIRCLE//分享到朋友圈 
	}


	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The scope string lists the permissions requested during SSO authorization.
		mWeiboAuth = new WeiboAuth(this, "YOUR_WEIBO_APP_KEY", "http://www.family.example",
                "email,direct_messages_read,direct_messages_write,"
                        + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
                        + "follow_app_official_microblog," + "invitation_write");

		// Must run before onNewIntent can deliver a share response, since that calls
		// mWeiboShareAPI without a null check.
		initWeiboAPI(savedInstanceState);
		
		regToWx();
	}
	

	protected void weiboAuth(OnWeiboAuthListener onWeiboAuthListener){
		// SSO 授权, 仅客户端
		mSsoHandler = new SsoHandler(BaseShareActivity.this, mWeiboAuth);
        // The SSO result comes back through onActivityResult, which hands it to this handler, and
        // AuthListener then processes it.
        mSsoHandler.authorize(new AuthListener());
        // Stored after authorize starts; the callbacks arrive later via the activity result, so
        // the listener is in place by then.
        this.onWeiboAuthListener=onWeiboAuthListener;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The SSO result is forwarded only once weiboAuth has created a handler.
		if (null!= mSsoHandler) {
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The Weibo client returns a share's result as a new intent to this activity; the handler
		// then calls onResponse.
		mWeiboShareAPI.handleWeiboResponse(intent, this);
	}

	@Override
	public void onResponse(BaseResponse baseResp) {
		// Codes other than 0, 1 and 2 produce no message.
		switch (baseResp.errCode) {
		case 0:// 成功
			Toast.makeText(this, R.string.share_success, Toast.LENGTH_LONG).show();
			break;
		case 1:// 取消
			Toast.makeText(this, R.string.share_canceled, Toast.LENGTH_LONG).show();
			break;
		case 2:// 失败
			Toast.makeText(this, 
					          getString(R.string.share_failed) + "Error Message: " + baseResp.errMsg,Toast.LENGTH_LONG).show();
			break;
		}
	}
	
	
	/**
     * @see {@link Activity#onCreate}
     */
    private void initWeiboAPI(Bundle savedInstanceState) {

        // 创建微博分享接口实例
        mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");

        // 未安装微博客户端时注册下载回调
        if (!mWeiboShareAPI.isWeiboAppInstalled()) {
            // The listener body is empty, so cancelling the download prompt has no effect here.
            mWeiboShareAPI.registerWeiboDownloadListener(new IWeiboDownloadListener() {
                @Override
                public void onCancel() {
                }
            });
        }

        // 当 Activity 被重新初始化时（该 Activity 处于后台时，可能会由于内存不足被杀掉），
        // 需要调用 {@link IWeiboShareAPI#handleWeiboResponse} 来接收微博客户端返回的数据。
        // 执行成功，返回 true，并调用 {@link IWeiboHandler.Response#onResponse}；
        // 失败返回 false，不调用上述回调
        if (savedInstanceState != null) {
            mWeiboShareAPI.handleWeiboResponse(getIntent(), this);
        }
    }

    /**
     * SDK exceptions are printed and shown as a toast rather than propagated; nothing is sent when
     * checkEnvironment returns false.
     */
    protected void shareToWeibo(final String title,final String content,final String url,Bitmap shareBmp,String webpageUrl) {
			try {
				// 检查微博客户端环境是否正常，如果未安装微博，弹出对话框询问用户下载微博客户端
				if(mWeiboShareAPI.checkEnvironment(true)){
					// 注册第三方应用到微博客户端中，注册成功后该应用将显示在微博的应用列表中。
					mWeiboShareAPI.registerApp();
					if(mWeiboShareAPI.isWeiboAppSupportAPI()){
						// 客户端版本支持多消息时发送多消息，否则发送单条消息
						int supportApi = mWeiboShareAPI.getWeiboAppSupportAPI();
						// Clients reporting 10351 or more get text, optional image and a webpage
						// card together; lower levels get only the webpage card.
						if (supportApi>= 10351){
			                sendMultiMessage(title,content, url,shareBmp,webpageUrl);
			                
			            } else {
			            	sendSingleMessage(title,content, url,shareBmp,webpageUrl);
			            }
					}else{
						Toast.makeText(BaseShareActivity.this, R.string.weibo_client_not_support_share, Toast.LENGTH_SHORT).show();
					}
				}
			} catch (WeiboShareException e) {
				e.printStackTrace();
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			}
		}

	/**
	 * A title longer than 15 characters keeps its first 14. Content over 1000 bytes in the default
	 * charset is cut by characters: 600 three-byte characters (1800 bytes) give 600/2 = 300, under
	 * 500, so 301 are kept; 1200 characters give 600, so 499 are kept.
	 */
	private void sendMultiMessage(String title,String content,final String url,Bitmap shareBmp,String webpageUrl) {
		if(title.length()>15){
			title=title.substring(0, 14);
		}
		if(content.getBytes().length>1000){
			content=content.substring(0, content.length()/2<500?content.length()/2+1:499);
		}
		// Message text comes from a string resource filled with the trimmed title and then the
		// trimmed content.
		String text=String.format(getString(R.string.weibo_share_content), title,content);
		Bitmap thumbBmp=null;
		
		if(!((url!=null&&url.startsWith("http://"))||shareBmp!=null)){
			shareBmp=null;
			thumbBmp=null;
		}else{
			if(shareBmp!=null){
				thumbBmp= Bitmap.createScaledBitmap(shareBmp, THUMB_SIZE, THUMB_SIZE, true);
			}else{
				// Unlike sendSingleMessage, the cached bitmap also becomes the full image attached
				// to the message.
				shareBmp=LoadBitmapMgr.getInstance().getImageCache(url);
				if(shareBmp!=null){
					thumbBmp= Bitmap.createScaledBitmap(shareBmp, THUMB_SIZE, THUMB_SIZE, true);
				}
			}
		}
 		
		// 1. 初始化微博的分享消息
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
       
        TextObject textObject = new TextObject();
        textObject.text = text;
        weiboMessage.textObject = textObject;
        
        //build imageObject
        if(shareBmp!=null){
        ImageObject imageObject = new ImageObject();
        imageObject.setImageObject(shareBmp);
        weiboMessage.imageObject = imageObject;
        }
		WebpageObject mediaObject = new WebpageObject();
        mediaObject.identify = Utility.generateGUID();
        mediaObject.title = title;
        mediaObject.description = content;
        if(thumbBmp!=null){
        	mediaObject.setThumbImage(thumbBmp); 
        }else{
        	// With no thumbnail available the app icon drawable is used, so the card here always
        	// has a thumbnail.
        	BitmapDrawable fd= (BitmapDrawable) getResources().getDrawable(R.drawable.family_icon);
        	mediaObject.setThumbImage(fd.getBitmap()); 
        }

        // webpageUrl is the link the card opens; url only selects the image.
        mediaObject.actionUrl = webpageUrl;
        
        mediaObject.defaultText = title;
        weiboMessage.mediaObject = mediaObject;

        // 2. 初始化从第三方到微博的消息请求
        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        // 用transaction唯一标识一个请求
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = weiboMessage;

        // 3. 发送请求消息到微博，唤起微博分享界面
		mWeiboShareAPI.sendRequest(request);
	}


    /**
     * Applies the same trimming and image choice as sendMultiMessage, but the request carries only
     * the webpage object, with no text or image object and no icon thumbnail when none was found.
     */
    private void sendSingleMessage(String title,String content,final String url,Bitmap shareBmp,String webpageUrl) {
    	
		if(title.length()>15){
			title=title.substring(0, 14);
		}
		if(content.getBytes().length>1000){
			content=content.substring(0, content.length()/2<500?content.length()/2+1:499);
		}
		Bitmap thumbBmp=null;
		if(!((url!=null&&url.startsWith("http://"))||shareBmp!=null)){
			shareBmp=null;
			thumbBmp=null;
		}else{
			if(shareBmp!=null){
				thumbBmp= Bitmap.createScaledBitmap(shareBmp, THUMB_SIZE, THUMB_SIZE, true);
			}else{
				Bitmap bmp=LoadBitmapMgr.getInstance().getImageCache(url);
				if(bmp!=null){
					thumbBmp= Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
				}
			}
		}
 		 
		// 1. 初始化微博的分享消息
        WeiboMessage weiboMessage = new WeiboMessage();
		WebpageObject mediaObject = new WebpageObject();
        mediaObject.identify = Utility.generateGUID();
        mediaObject.title = title;
        mediaObject.description = content;
        if(thumbBmp!=null){
        	mediaObject.setThumbImage(thumbBmp); 
        }
        mediaObject.actionUrl = webpageUrl;
        mediaObject.defaultText = title;
        weiboMessage.mediaObject = mediaObject;

        // 2. 初始化从第三方到微博的消息请求
        SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
        // 用transaction唯一标识一个请求
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.message = weiboMessage;

        // 3. 发送请求消息到微博，唤起微博分享界面
		mWeiboShareAPI.sendRequest(request);
	}


	/**
	 * Registering the app id with WeChat is done once from onCreate, before any shareToWx call.
	 */
	private void regToWx(){
		// 通过WXAPIFactory工厂，获取IWXAPI的实例
		api = WXAPIFactory.createWXAPI(this, WXAPP_ID, true);
		// 将应用的appId注册到微信
		api.registerApp(WXAPP_ID);
	}
	/**
	 * 微信朋友分享
	 * @param type  分享类型 好友and朋友圈
	 * @param title  标题
	 * @param content  内容 
	 * @param imgUrl  图片
	 * @param webpageUrl  网址 
	 */
	protected void shareToWx(WxShareType type, String title, String content,String imgUrl,Bitmap shareBmp,String webpageUrl){
		// Both checks must pass, otherwise only a toast is shown; any exception while building or
		// sending is printed and swallowed.
		if(api.isWXAppInstalled()&&api.isWXAppSupportAPI()){
			try {
				WXWebpageObject webpage = new WXWebpageObject();
				webpage.webpageUrl = webpageUrl;
				WXMediaMessage msg = new WXMediaMessage(webpage);
				msg.title = "" + (title.length()>15?title.substring(0, 14):title);
				// Title follows the same 15/14 rule as Weibo; a description over 1000 bytes keeps
				// its first min(500, length) characters, so 800 characters keep 500.
				msg.description = "" + (content.getBytes().length>1000?content.substring(0, Math.min(500, content.length())):content);
				Bitmap thumbBmp=null;
				// 这里如果 url 为 NULL 或空字符串且没有图片，那么微信分享将不显示图片。
				if((imgUrl!=null&&imgUrl.startsWith("http://"))||shareBmp!=null){
					if(shareBmp!=null){
						thumbBmp= Bitmap.createScaledBitmap(shareBmp, THUMB_SIZE, THUMB_SIZE, true);
					}else{
						// On a cache miss the image is downloaded on the calling thread and
						// decoded with inSampleSize 7 to cut memory before scaling; a failed
						// download or decode is printed and leaves thumbBmp null, and the stream
						// is closed either way.
						Bitmap bmp=LoadBitmapMgr.getInstance().getImageCache(imgUrl);
						if(bmp!=null){
							thumbBmp= Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
						}else{
							InputStream in=null;
							try {
								BitmapFactory.Options opts=new BitmapFactory.Options();
								opts.inSampleSize=7;//图像宽高缩小为原来的1/7
								in = new URL(imgUrl).openStream();
								bmp = BitmapFactory.decodeStream(in,null, opts);
								thumbBmp= Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
								bmp.recycle();
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								if(in!=null){
									try {
										in.close();
									} catch (Exception ignored) {
									}
								}
							}
						}
						
					}
				}
				// Without a thumbnail the message is sent with no image.
				if(thumbBmp!=null){
					msg.thumbData = Util.bmpToByteArray(thumbBmp, 70, true);
				}
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				// The "webpage" prefix and the current time in milliseconds keep these
				// transactions apart from the text shares.
				req.transaction = "webpage"+String.valueOf(System.currentTimeMillis());
				req.message = msg;
				req.scene=type==WxShareType.FRIENDCIRCLE ?SendMessageToWX.Req.WXSceneTimeline:SendMessageToWX.Req.WXSceneSession;
				api.sendReq(req);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}else{
			Toast.makeText(getApplicationContext(), "亲！你的手机还没有安装微信哦！赶紧去安装微信试下吧！^_^", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Text-only share: content becomes both the text object and the description, and no title is
	 * sent.
	 */
	protected void shareToWx(WxShareType type, String title, String content){
		if(api.isWXAppInstalled()&&api.isWXAppSupportAPI()){
			try {
				WXTextObject textObj = new WXTextObject();
				textObj.text = content;
				WXMediaMessage msg=new WXMediaMessage();
				msg.mediaObject = textObj;
				msg.description = content;
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction ="text"+String.valueOf(System.currentTimeMillis());
				req.message = msg;
				req.scene=type==WxShareType.FRIENDCIRCLE ?SendMessageToWX.Req.WXSceneTimeline:SendMessageToWX.Req.WXSceneSession;
				api.sendReq(req);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}else{
			Toast.makeText(getApplicationContext(), "亲！你的手机还没有安装微信哦！赶紧去安装微信试下吧！^_^", Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
    
    /**
     * Handles the outcome of the SSO authorization started in weiboAuth.
     */
    class AuthListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {
			// 从 Bundle 中解析 Token
            Oauth2AccessToken mAccessToken = Oauth2AccessToken.parseAccessToken(values);
            // A valid token is saved through AccessTokenKeeper before the listener receives uid,
            // token and expiry time.
            if (mAccessToken.isSessionValid()) {
				// 保存 Token
            	AccessTokenKeeper.writeAccessToken(context, mAccessToken);
				Log.d("Weibo_ACCESS", "expires_in:"+mAccessToken.getExpiresTime()+" uid:"+mAccessToken.getUid());
				if(onWeiboAuthListener!=null){
					onWeiboAuthListener.onAuthSuccess(mAccessToken.getUid(), mAccessToken.getToken(), mAccessToken.getExpiresTime());
				}
            } else {
                // The bundle's "code" value is appended to the message only when non-empty, and is
                // passed to onAuthFail as is, possibly null.
                String code = values.getString("code");
                String message = "Auth fail";
                if (!TextUtils.isEmpty(code)) {
                    message = message + "\nObtained the code: " + code;
                }
                ToastUtil.show(context,message);
                if(onWeiboAuthListener!=null){
                	onWeiboAuthListener.onAuthFail(code, message);
				}
            }
			
		}

		@Override
		public void onCancel() {
			// Cancellation and exceptions only show a toast; the OnWeiboAuthListener is not
			// notified.
			ToastUtil.show(context, "cancel");
		}

		@Override
		public void onWeiboException(WeiboException e) {
			ToastUtil.show(context, "Error:" + e.getMessage());
			Log.d("onError:", "code:NULL, msg:" + e.getMessage());
		}
    }
    
    
    /**
     * Supplied to weiboAuth; expiresIn receives the value of the token's getExpiresTime.
     */
    public static interface OnWeiboAuthListener{
    	
    	public void onAuthSuccess(String uid,String accessToken,long expiresIn);
    	
    	public void onAuthFail(String code,String message);
    	
    }
}
