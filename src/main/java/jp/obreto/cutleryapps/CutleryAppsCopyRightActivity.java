package jp.obreto.cutleryapps;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class CutleryAppsCopyRightActivity extends Activity  {

    /**
     * 著作権URL
     */
    public static final String COPYRIGHT_URL = "http://apps.example/copyright/chromebook/";

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        //KeyEvent.getAction()はキーの押下か解放かを示す  0が押下、1が解放を示す
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch(event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                      WebView web = findViewById(R.id.webview);
                      // When no history is left, the event falls through to super, so back behaves
                      // as it does in any other activity.
                      if( web != null && web.canGoBack())
                      {
                          web.goBack(); // リンクをたどって戻る
                          return true; // 「このアプリ終わろーぜ」ダイアログを出さない
                      }
                      break;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.copyright);

        //著作権ページを読み込み
        WebView web = findViewById(R.id.webview);

        // The cache is cleared and disabled, so every opening fetches the page fresh instead of
        // showing a stored copy.
        web.clearCache(true);
        web.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        web.getSettings().setAppCacheEnabled(false);

        web.setWebViewClient(new WebViewClient(){
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if(url.contains(COPYRIGHT_URL)) {
                    //このアプリのビューでURLを開く
                    return false;
                }
                else {
                    //ブラウザを起動して開く
                    openURL(url);
                    return true;
                }
            }
        });
        web.loadUrl(COPYRIGHT_URL);
    }

    /**
     * URLをブラウザで表示
     */
    protected void openURL(String url){
        // ACTION_VIEW lets the system pick the app that opens the link.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(i);
    }
}
