package jp.obreto.cutleryapps;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {

	 @Override
	 public void onResume() {
	   super.onResume();
	   // USBシリアル用設定
	   CutleryCardSerialManager.getInstance().setContext(this);
	   // クロスプラットフォーム用設定
	   CutleryAppsPlatformManager.getInstance().setContext(this);

	   {
		   // 仮想ボタン消す処理（タイミングが早すぎても仮想ボタンがでてしまうので）
		   // Posted again on every resume, so the buttons are hidden two seconds after each return
		   // to the foreground, not only at launch.
		   new Handler().postDelayed(new Runnable(){
			   public void run() {
				   hideVirtualButton();
			   }
	   
		   }, 2000);
	   }
	 }

	@Override
	public void onPause() {
		super.onPause();
		
		 // USBシリアル用終了
		CutleryCardSerialManager.getInstance().unregister();
	}
		
    @Override
    protected void onCreate(Bundle save) {
        super.onCreate(save);
	}

    // キーボードの高さを取得する関数
    public static int getKeyboardHeight() {
        // Static, so it relies on the Cocos2dx context being this AppActivity; any other activity
        // makes the cast throw.
        ViewGroup contentView = ((AppActivity)Cocos2dxActivity.getContext()).findViewById(android.R.id.content);
        View view = contentView.getChildAt(0);

        Rect windowSize = new Rect();
        view.getWindowVisibleDisplayFrame(windowSize);

        int rootViewHeight = view.getRootView().getHeight();
        // Everything outside the visible frame counts, e.g. root 1920 and visible frame 1200 give
        // 720.
        return rootViewHeight - windowSize.height();
    }
}
