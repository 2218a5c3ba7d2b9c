/*
 * Serves as the game's main activity and stores itself in the static instance, which static
 * helpers such as sendEditRequest and queueDefaultAction use. onCreate sets up drawing, reads the
 * channel setting, goes full-screen and puts the GameCanvas in a full-screen AbsoluteLayout. It
 * then checks the network and marks Wi-Fi, or a mobile link with no APN or the "internet" APN, as
 * direct before starting the Dispatcher. Key events go to the GameCanvas, and exitGame opens an
 * exit URL, destroys the canvas and ends the process.
 */
package game.work.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;

import core.util.Storage;
import engine.graphics.Drawing;
import pmsj.work.data.Colors;

public class MyMidlet extends Activity {
	/**
	 * Set in the constructor and again at the end of onCreate; the static helpers dereference it,
	 * so an activity must exist before they are called.
	 */
	public static MyMidlet instance = null;
	public MyMidlet(  ) {
		super();
		instance = this;
	}
	public boolean active = true;
	public AbsoluteLayout rootLayout = null;
	public String pendingUrl;
	Handler handler=new MainHandler(this);

	 
	/**
	 * Packs the arguments under the keys EditActivity reads and posts them as a what=1 message to
	 * this activity's handler.
	 */
	public  static void sendEditRequest(String title,String staticText,String edit ,int maxcontent,int untype){
		Message message=new Message();
		message.what=1;
		Bundle b=new Bundle();
		b.putInt("charcont", maxcontent);
		b.putInt("untype", untype);
		b.putString("title", title);
		b.putString("staticText", staticText);
		b.putString("edit", edit);
		message.setData(b);
		instance.handler.sendMessage(message);
		 
	}
	
	public static void queueDefaultAction() {
		// Adds Integer 0 to the GameCanvas event queue.
		GameCanvas.getInstance().eventQueue.addElement(new Integer(0));
	}
	public final void exitGame()
	{
		// Status 0 or 61 opens the fixed promotion page; any other status opens exitUrl, but only
		// if one is set.
		if(Colors.status==0||Colors.status==61){
			instance.openUrl("http://portal.example/promotion/index.pih?fid=7172&cid=327");
		}else if(Colors.exitUrl!=null){
			instance.openUrl(Colors.exitUrl);
		}
		// The canvas is destroyed before finish, and System.exit then ends the process.
		GameCanvas.destroy();
		if(Connection.instance!=null){
			System.currentTimeMillis();
			Dispatcher.getInstance();
		}
		MyMidlet.this.finish();
		
		System.exit(0);
	}

	public final void openUrl(String url) {
		// A null or empty URL is ignored, so no viewer is launched.
		if(url==null||url.length()==0)
			return;
		Uri uri = Uri.parse(url);
		startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}

	public final void openPendingUrlAndExit() {
		// The pending URL opens first, and exitGame may then open another URL before the process
		// ends.
		if (pendingUrl != null) {
			instance.openUrl(pendingUrl);
		}
		MyMidlet.instance.exitGame();

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Drawing.init();
		try {
			// Reads the "channel" property, with a default of "0", and trims it. An IOException
			// leaves Colors.channel unchanged; a non-numeric value throws NumberFormatException,
			// which is not caught here.
			Colors.channel = Integer.parseInt(Connection.settings().getProperty("channel", "0").trim());
		} catch (java.io.IOException e) {
		}
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		// Called before setContentView, as the platform requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		
		
		//返回待分辨率对象的描述信息 
		DisplayMetrics dm = new DisplayMetrics(); 
		dm = this.getApplicationContext().getResources().getDisplayMetrics();
		int width=dm.widthPixels;
		int height= dm.heightPixels;
		// Places the layout at the origin, sized to the full screen in pixels.
		AbsoluteLayout.LayoutParams aParams=new AbsoluteLayout.LayoutParams(0, 0, width, height);//这里的宽和高都是屏幕尺寸
		rootLayout = new AbsoluteLayout(this);
		rootLayout.setLayoutParams(aParams);
		rootLayout.addView(GameCanvas.create(this));
		setContentView(rootLayout);
		ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);   
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();   
		// With no active network, or one that is unavailable, an alert is shown whose Yes button
		// is handled by NoNetworkListener.
		if (activeNetInfo == null || !activeNetInfo.isAvailable()) {  
				NoNetworkListener  listener = new NoNetworkListener(this);
	 			AlertDialog.Builder builder = new AlertDialog.Builder(MyMidlet.instance);
				builder.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle("错误")
					.setMessage("无法连接网络，请检查后再进入游戏。")
					.setPositiveButton("Yes", listener);
				builder.show();
				
		}else  
		{  
			// Wi-Fi, or a mobile connection without APN or on the "internet" APN, counts as direct
			boolean wifi = false;
			if(activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI)
				wifi=true;
			else if(activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE)
			{
				// A null APN, or "internet" in any case, counts as direct; any other APN does not.
				// Network types other than Wi-Fi and mobile also leave wifi false.
				String apn = activeNetInfo.getExtraInfo();
				if(apn!=null && !apn.toLowerCase().equals("internet"))
				{
					wifi=false;
				}else
					wifi =true;
			}
			if(wifi==true)
			{
				Dispatcher.useCmnet= true;
				Storage.save("KEY_CONNECT_TYPE", "1");
			}
		} 
		// Runs whether or not a network was found.
		Dispatcher.start("");
		MyMidlet.this.instance=this;
	}
	 
	@Override
	public boolean onKeyDown(int  keycode,KeyEvent event){
		 // A first Back press becomes a press and release of Colors.KEY_CODES[0]; repeated Back
		 // events fall through as raw key presses. Returning true consumes every key, so Back
		 // never triggers the default finish.
		 if (keycode==KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
			 GameCanvas.getInstance().keyPressed(Colors.KEY_CODES[0]);
			 GameCanvas.getInstance().keyReleased(Colors.KEY_CODES[0]);
		
		 }else
			 GameCanvas.getInstance().keyPressed(keycode);
		 return true;
	}
	 
	@Override
	public boolean onKeyUp(int  keycode,KeyEvent event){
		// Every key-up, Back included, is forwarded with its raw keycode.
		GameCanvas.getInstance().keyReleased(keycode);
		return true;
	}
	
}
