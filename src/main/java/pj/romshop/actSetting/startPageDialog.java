/*
 * Lets the user choose which page opens first: the constructor checks the radio button for the
 * current choice, and a click stores the new choice in the given preferences and closes the
 * dialog. Back closes it without storing anything.
 */
package pj.romshop.actSetting;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;

import pj.romshop.R;
import pj.romshop.util.Const;

/**
 * Dialog for picking the start page. It is not cancelable, and each radio-button click saves the
 * matching TYPE_* value under START_PAGE in the given preferences, then closes the dialog.
 */
public class startPageDialog extends Dialog implements android.view.View.OnClickListener  {

	/**
	 * The five TYPE_* values 0 to 4 are what gets stored under START_PAGE. The constructor and
	 * onClick map each value to one radio button, so a new page needs a new constant and a branch
	 * in both places.
	 */
	public static int TYPE_FLASH_PAGE = 0;
	public static int TYPE_MEMORY_PAGE = 1;
	public static int TYPE_BATTERY_PAGE = 2;
	public static int TYPE_SOFT_PAGE = 3;
	public static int TYPE_GAME_PAGE = 4;
	
	//初始化显示的启动页面
	private int typeStartPage;
	private SharedPreferences pre;
	
	private RadioButton flashPage;
	private RadioButton memoryPage;
	private RadioButton batteryPage;
	private RadioButton softPage;
	private RadioButton gamePage;
	
	
	public startPageDialog(Context context, int typeStartPage,SharedPreferences pre) {
		super(context, R.style.theme_newPanel);
		setCancelable(false);
		setContentView(R.layout.start_page);
		
		this.typeStartPage = typeStartPage;
		this.pre = pre;
		
	    flashPage = (RadioButton) findViewById(R.id.flashPage);
	    memoryPage = (RadioButton) findViewById(R.id.memoryPage);
	    batteryPage = (RadioButton) findViewById(R.id.batteryPage);
	    softPage = (RadioButton) findViewById(R.id.softPage);
	    gamePage = (RadioButton) findViewById(R.id.gamePage);
	    
	    // Preselects the button for the value passed in. A value outside 0 to 4 leaves no button
	    // checked, and the first click still replaces it.
	    if(this.typeStartPage == startPageDialog.TYPE_FLASH_PAGE)
	    {
	    	flashPage.setChecked(true);
	    }else if(this.typeStartPage == startPageDialog.TYPE_MEMORY_PAGE)
	    {
	    	memoryPage.setChecked(true);
	    }else if(this.typeStartPage == startPageDialog.TYPE_BATTERY_PAGE)
	    {
	    	batteryPage.setChecked(true);
	    }else if(this.typeStartPage == startPageDialog.TYPE_SOFT_PAGE)
	    {
	    	softPage.setChecked(true);
	    }else if(this.typeStartPage == startPageDialog.TYPE_GAME_PAGE)
	    {
	    	gamePage.setChecked(true);
	    }
	    
	    flashPage.setOnClickListener(this);
	    memoryPage.setOnClickListener(this);
	    batteryPage.setOnClickListener(this);
	    softPage.setOnClickListener(this);
	    gamePage.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if(v == flashPage)
		{
			typeStartPage = startPageDialog.TYPE_FLASH_PAGE;
		}else if(v == memoryPage){
			
			typeStartPage = startPageDialog.TYPE_MEMORY_PAGE;
			
		}else if(v == batteryPage){
			
			typeStartPage = startPageDialog.TYPE_BATTERY_PAGE;
			
		}else if(v == softPage){
			
			typeStartPage = startPageDialog.TYPE_SOFT_PAGE;
			
		}else if(v == gamePage){
			
			typeStartPage = startPageDialog.TYPE_GAME_PAGE;
			
		}
		
		// commit writes synchronously before dismiss, so code that reads START_PAGE after the
		// dialog closes sees the new value. Whichever button was clicked, its TYPE_* value is
		// written.
		SharedPreferences.Editor edit = pre.edit();
		edit.putInt(Const.START_PAGE, typeStartPage);
		edit.commit();
		
		this.dismiss();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;
		
		// Back closes the dialog even though setCancelable(false) was called, and nothing is
		// written, so the stored start page stays unchanged.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			dismiss();
			consumed = true;
		} else {
			consumed = super.onKeyDown(keyCode, event);
		}
		
		return consumed;
	}

}
