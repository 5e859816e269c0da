package jp.obreto.cutleryapps;

import android.content.Context;

/**
 * Eagerly created singleton that holds the context for the cross-platform API.
 */
public class CutleryAppsPlatformManager {
	public static CutleryAppsPlatformManager s_Instance = new CutleryAppsPlatformManager();

	protected Context m_Context = null;

	// インスタンス取得
	public static CutleryAppsPlatformManager getInstance() {
		return s_Instance;
	}

	// コンテキスト設定
	public void setContext(Context a_context) {
		m_Context = a_context;
	}
}
