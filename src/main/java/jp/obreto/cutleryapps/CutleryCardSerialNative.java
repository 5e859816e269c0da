/*
 * Declares the calls into native game code that the USB broadcast receiver in
 * CutleryCardSerialManager makes on permission, attach and detach.
 */
package jp.obreto.cutleryapps;

public class CutleryCardSerialNative {


	
//-------------------------------------------------------------------
// ネイティブへの通知
//-------------------------------------------------------------------
	public static native void didAttachUsb();
	public static native void didDetachUsb();
	public static native void didArrowUsbPermission(int callType);
	
}
