/*
 * Hosts a WebView that shows the site at MYDOMAIN. onCreateView sets up JavaScript, storage,
 * cookies restored from the "cookie" preferences and the Mobile Ads SDK, then restores the saved
 * WebView state or loads the URL built by getInitUrl. The WebViewClient keeps the progress bar in
 * step with loading, remembers the last site page in the "pref" file, and sends some links to
 * other apps. The WebChromeClient fills the progress bar, sets the toolbar title from the page
 * title, and passes file-upload requests to MainActivity. The lifecycle methods pass pause,
 * resume, state saving and destruction on to the WebView whenever it exists.
 */
package org.jaldavex.uranai_andr;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.MobileAds;

import java.util.Map;

/**
 * Fragment of webview.
 *
 */
public class MyWebViewFragment extends Fragment {
	/**
	 * Null until onCreateView inflates the layout and again after onDestroy, so every lifecycle
	 * method checks it first.
	 */
	private WebView mWebView;
	private ProgressBar mProgressbar;	// プログレスバー
	/**
	 * Set to 1 by onPageStarted and back to 0 by onPageFinished.
	 */
	private int nowLoading;

	private int scrollUpCnt;
	private int scrollDownCnt;
	private int lastpos;

	// The target domain of this app.
	private static final String MYDOMAIN = "fortune-site.example";
	/**
	 * Both the default start page and the base that getInitUrl appends URL_EP to.
	 */
	private static final String URL_TOP = "https://www.fortune-site.example/";
	private static final String URL_EP = "app_ep.php";
    /**
     * Request code for each file chooser started from the WebChromeClient; the activity starts the
     * chooser, so the result comes back to the activity with this code.
     */
    final static int FILECHOOSER_RESULTCODE = 1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		//レイアウトxmlファイルをインフレート
		View view = null;
				
		// If inflation throws, a blank view is returned early and mWebView stays null, so
		// the lifecycle methods check for null before using it.
		try {
			view = inflater.inflate(R.layout.fragment_webview, container, false);
		}catch(Exception e){
			Log.e("MyWebViewFragment", "WebView initialization failed", e);
			view = new View(getActivity());
			Toast.makeText(getActivity(), R.string.message_webviewerror, Toast.LENGTH_LONG).show();
			return view;
		}

		//WebViewとプログレスバーを取得
		mWebView = view.findViewById(R.id.webView);
		mProgressbar = view.findViewById(R.id.progressbar);
		
		WebSettings settings = mWebView.getSettings(); 

        // JavaScript を有効に
        settings.setJavaScriptEnabled(true);
        // Web database files go into an app-private directory named localstorage, which getDir
        // creates if it is absent.
        settings.setDatabasePath(getActivity().getApplicationContext().getDir("localstorage", Context.MODE_PRIVATE).getPath());
		settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON_DEMAND);

        // フェードインアウトの効果.
        settings.enableSmoothTransition();

		// Lets pages in this WebView set and send cookies for domains other than the page's own.
		CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);

        // Registers this WebView with the Mobile Ads SDK so ads inside the loaded pages can work
        // with it.
        MobileAds.registerWebView(mWebView);

		// 保存されたCookieを自ドメインに設定します
		Map<String, ?> savedCookies = getActivity().getSharedPreferences("cookie", Context.MODE_PRIVATE).getAll();
		CookieManager cookieManager = CookieManager.getInstance();
		// Each saved entry becomes one cookie on the leading-dot domain, so it also covers
		// subdomains; a key sid with the value abc becomes sid=abc on .fortune-site.example.
		for (Map.Entry<String, ?> entry : savedCookies.entrySet()) {
			cookieManager.setCookie("." + MYDOMAIN, entry.getKey() + "=" + entry.getValue().toString());
			CookieSyncManager.getInstance().sync();
		}

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				//プログレスバー表示
				mProgressbar.setVisibility(View.VISIBLE);
				nowLoading=1;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				//プログレスバー非表示
				mProgressbar.setVisibility(View.GONE);
				nowLoading=0;
				// Only pages whose host ends with MYDOMAIN are remembered as "lasturl", which
				// onCreateView later passes to getInitUrl as the target page. A page without a
				// host, such as about:blank, is not remembered.
				String targetHost = Uri.parse(url).getHost();
				if (targetHost != null && targetHost.endsWith(MYDOMAIN)){
					SharedPreferences pref = getActivity().getSharedPreferences("pref",Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = pref.edit();
					editor.putString("lasturl", url);
					editor.commit();
				}
			}
			
    		@Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
    			// Returning true stops the WebView from loading the URL itself, and false lets it
    			// load in place; the three cases below are tried in order.
    			Uri uri = Uri.parse(url);
    			if(url.startsWith("newtab:")) {
    				String newTabUrl = url.substring(7);
    				Log.d("search", newTabUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(newTabUrl));
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    // If no app can handle the link, it is only logged, and the WebView still does
                    // not load it.
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.w("MyWebViewFragment", "No activity found for: " + newTabUrl);
                    }
    				return true;
    			}else if (url.startsWith("http:") || url.startsWith("https:")) {
    				String targetHost = uri.getHost();
                    // Links whose host ends with this domain open outside the app rather than in
                    // the WebView.
                    if (targetHost != null && targetHost.endsWith("i-mobile.co.jp")){
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Log.w("MyWebViewFragment", "No activity found for: " + url);
                        }
                        return true;
                    }

                    // それ以外はWebView内で読み込みます
                    return false;
    			} else {
	        		// Open External App with Intent
	        		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	        		// Any other scheme, such as mailto: or tel:, goes to whichever app handles it;
	        		// if none does, the link is logged and dropped.
	        		intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.w("MyWebViewFragment", "No activity found for: " + url);
                    }
	        		return true;
	        	}
    			
            }
    		
            @Override
            public void onReceivedError(WebView view,
            		int errorCode, String description, String failingUrl) {
            	// Shows a short toast for each reported load error; no reload is tried.
            	Toast.makeText(getActivity().getBaseContext(), R.string.message_webviewerror, Toast.LENGTH_SHORT).show();
            }
    		
		});
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				//プログレスバー更新
				mProgressbar.setProgress(progress);
			}

			// タイトルをセットします.
			@Override
			public void onReceivedTitle(WebView view, String title) {
		    	// The toolbar is looked up in the activity on each title, so a layout without one
		    	// leaves the title unchanged.
		    	Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
                Log.d("TITLE",title);
		    	if (toolbar != null) {
		    		// 独自のタイトル処理.
                    String[] titleParts = title.split(" - ");
                    if (titleParts.length > 1){
                        String firstPart = titleParts[0];
                        if (!firstPart.equals("占いツクール")){
                            toolbar.setTitle(firstPart);
                        } else {
                            toolbar.setTitle(titleParts[1]);
                        }
                    }else{
                        toolbar.setTitle(title);
                    }
		    	}
			}

            // 旧来のファイル選択コールバック
            public void openFileChooser (ValueCallback<Uri> uploadMsg) {
                ((MainActivity)MyWebViewFragment.this.getActivity()).setUploadMessage(uploadMsg);
                // None of these overloads carries @Override, as they are not in the public
                // WebChromeClient API. Each gives the callback to MainActivity and starts the
                // chooser from the activity, so the picked file is delivered there and not to this
                // fragment.
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                MyWebViewFragment.this.getActivity().startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
            }

            public void openFileChooser (ValueCallback uploadMsg, String acceptType)
            {
                ((MainActivity)MyWebViewFragment.this.getActivity()).setUploadMessage(uploadMsg);
                //сам непосредственно вызов системного интента выбора файла
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                // This overload accepts any file type; the other two ask for images only.
                intent.setType("*/*");
                MyWebViewFragment.this.getActivity().startActivityForResult(Intent.createChooser(intent,"File Chooser"),FILECHOOSER_RESULTCODE);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture){
                ((MainActivity)MyWebViewFragment.this.getActivity()).setUploadMessage(uploadMsg);
                //сам непосредственно вызов системного интента выбора файла
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                MyWebViewFragment.this.getActivity().startActivityForResult(Intent.createChooser(intent,"File Chooser"),FILECHOOSER_RESULTCODE);
            }
		});

		// On a fresh start, getInitUrl is called with fallback 1, so it always returns the
		// entry-point URL, with the last remembered site page or URL_TOP as its go parameter.
		if (savedInstanceState == null) {
			// 保存された状態がなければ, Webページを初期化して読み込みます.
			SharedPreferences pref = getActivity().getSharedPreferences("pref",Context.MODE_PRIVATE);
			String lastUrl = pref.getString("lasturl", URL_TOP);
			String initUrl = getInitUrl(lastUrl, 1);	// 適切な遷移先URLを生成します
			mWebView.loadUrl(initUrl);
		} else {
			// 保存された状態があれば, その状態でWebページを復元します.
			mWebView.restoreState(savedInstanceState);
		}
		
		return view;
	}

	// 状態保存.
	@Override
	public void onSaveInstanceState (Bundle outState) {
		if (mWebView!=null) {
			// Saves the back/forward history so onCreateView can restore it instead of loading the
			// entry point again.
			mWebView.saveState(outState);
		}
		super.onSaveInstanceState(outState);
	}
	
	public WebView getWebView() {
		// Null before the view exists, when inflation failed, or after onDestroy.
		return mWebView;
	}

	// fallbackが1の時, またはトークンのエラーが解消された時はエントリポイント経由のURLを返します
	public String getInitUrl(String targetUrl, int fallback){
		// SharedPreferencesに接続
		SharedPreferences pref = getActivity().getSharedPreferences("pref",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// An empty token records the error flag and returns the entry-point URL. A token with an
		// earlier error flag clears the flag and forces the entry point. Otherwise, when fallback
		// is not 1, targetUrl is returned unchanged and nothing is committed.
		String token = pref.getString("registration_id", "");

        String adid = pref.getString("adid", "");
        String limitAdTracking = pref.getString("limitAdTracking", "");
		Log.d("regId", token);
		if (token.equals("")) {
			// トークン未取得を記録します
			editor.putString("registration_id_error", "1");
		} else {
			if (pref.getString("registration_id_error","").equals("1")){
				editor.remove("registration_id_error");
				fallback = 1;
			}
			if (fallback != 1) {
				Log.d("search", "Openurl:" + targetUrl);
				return targetUrl;
			}
		}
		// Only the entry-point path commits, which stores the error flag that was set or removed
		// above.
		editor.commit();
		// With UUID u1, appName A and token t, this starts URL_TOP +
		// app_ep.php?andr_app=1&gfcm=1&UUID=u1&appName=A, followed by the version, regId=t, the ad
		// values and the go target.
		String url = URL_TOP+URL_EP+"?andr_app=1&gfcm=1"+"&UUID="+pref.getString("UUID","");
        url += "&appName="+pref.getString("appName","");
        // A missing appVersion is written as -2147483648, which is Integer.MIN_VALUE.
        url += "&appVersion="+pref.getInt("appVersion", Integer.MIN_VALUE);
        url += "&regId="+ token + "&adid=" + adid + "&LAT="+ limitAdTracking;
        url += "&go=" + Uri.encode(targetUrl);
		Log.d("OpenUrl", "Openurl:" + url);
		return url;
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mWebView!=null) {
			Bundle outState = new Bundle();
			mWebView.saveState(outState);
			// Pauses the WebView's processing along with the fragment; onResume resumes it.
			mWebView.onPause();
		}
	}
	
	@Override
	public void onResume() {
		if (mWebView!=null) {
			mWebView.onResume();
		}
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		if (mWebView!=null) {
			// Detaching both clients stops their callbacks, which use the activity, the fragment
			// or the progress bar, from running during teardown; setting the field to null makes
			// the other lifecycle checks skip it.
			mWebView.stopLoading();
			mWebView.setWebChromeClient(null);
			mWebView.setWebViewClient(null);
			mWebView.destroy();
			mWebView=null;
		}
		super.onDestroy();
	}
	
	
}
