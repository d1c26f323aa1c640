/*
 * Forwards info, verbose and debug messages to android.util.Log only while isOpen is true. setOpen
 * switches output at runtime, and the no-argument constructor starts enabled.
 */
package zff.util.log;

import android.util.Log;

/**
 * 自定义log日志打印类
 */
public class LogOutput {
	
	private final int VERSION_DEBUG = 1;
	private final int VERSION_RELEASE = 2;
	private int version = VERSION_DEBUG;
	private boolean isOpen = true;
	
	public LogOutput(boolean isOpen){
		this.isOpen = isOpen;
	}
	public LogOutput(){
		this(true);
	}
	public boolean isOpen() {
		return isOpen;
	}
	public void setOpen(boolean isOpen) {
		this.isOpen = isOpen;
	}
	public void i(String tag,String message){
		if(isOpen){
		Log.i(tag, message);
		}
	}
	public void v(String tag,String message){
		if(isOpen){
		Log.v(tag, message);
		}
	}
	/**
	 * debug and d both write at Log.d level, so either name gives the same output.
	 */
	public void debug(String tag,String message){
		if(isOpen){
		Log.d(tag, message);
		}
	}
	public void d(String tag,String message){
		if(isOpen){
		Log.d(tag, message);
		}
	}

}
