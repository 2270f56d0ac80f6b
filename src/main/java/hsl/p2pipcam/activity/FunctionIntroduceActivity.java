/*
 * Shows a four-page swipeable tutorial whose pages are ImageViews built on demand by
 * createScreenContent, which picks Chinese or English artwork from the default locale's language.
 * The ScrollScreen and its indicator are wired in onContentChanged, which setContentView triggers,
 * and page changes come back through onScreenChanged. The screen closes on a second report in a
 * row of the last page; when it was launched with from equal to 1, it opens MainActivity first.
 */
package hsl.p2pipcam.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import hsl.lugwayhome.R;
import hsl.p2pipcam.component.ScrollScreen;
import hsl.p2pipcam.fragment.MainActivity;

import java.util.Locale;

/*
 *功能介绍类
 */
public class FunctionIntroduceActivity extends BaseActivity implements 
	ScrollScreen.OnScreenChangeListener ,ScrollScreen.ScreenContentFactory{
	
	private int localIndex;
	private ScrollScreen.ScreenIndicator mTutorialIndicator;
	private ScrollScreen screen;
	/**
	 * Set on reaching the last page and cleared whenever a page before it is shown.
	 */
	private boolean isSecond3 = false;
	/**
	 * Launch source read from the intent; 1 means MainActivity follows the tutorial.
	 */
	private int from = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.fun_introduce_screen);
		
		from = getIntent().getIntExtra("from", 0);
	}
	

	@Override
	public void onContentChanged() {
		mTutorialIndicator = (ScrollScreen.ScreenIndicator) findViewById(R.id.screen_indicator);
		
		screen = (ScrollScreen) findViewById(R.id.scroll_screen);
		// The indicator is optional in the layout; without it, the screen still scrolls but has no
		// indicator.
		if (mTutorialIndicator != null) {
			screen.setScreenIndicator(mTutorialIndicator);
			mTutorialIndicator.setScrollScreen(screen);
		}
		// Four pages, so only indices 0 to 3 reach createScreenContent.
		screen.addScreen(4, this);
		screen.setOnScreenChangedListener(this);
	}

	@Override
	public void onScreenChanged(int curScreenIndex) {
		localIndex = curScreenIndex;
		if(localIndex < 3){
			isSecond3 = false;
		}
		// Example: swiping from 2 to 3 sets the flag; a further callback with 3 finds it set and
		// leaves, while going back to 2 resets it.
		if(localIndex == 3)
		{
			if(isSecond3){
				if(from == 1){
					Intent intent = new Intent(this, MainActivity.class);
					startActivity(intent);
					finish();
				}
				else{
					finish();
				}
			}
			isSecond3 = true;
		}
	}

	@Override
	public View createScreenContent(int index) {
		ImageView tutorialPage = new ImageView(this);
		tutorialPage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		
		switch(index){
			case 0:
				// Language "zh" selects the Chinese image and any other language the en variant;
				// the same test repeats for each page.
				if(Locale.getDefault().getLanguage().equals("zh")||Locale.getDefault().getLanguage().equals("zh_CN")){
					tutorialPage.setImageResource(R.drawable.new_func1);
				}else{
					tutorialPage.setImageResource(R.drawable.new_func1en);
				}
				
				break;
			case 1:
				if(Locale.getDefault().getLanguage().equals("zh")||Locale.getDefault().getLanguage().equals("zh_CN")){
					tutorialPage.setImageResource(R.drawable.new_func2);
				}else{
					tutorialPage.setImageResource(R.drawable.new_func2en);
				}
				break;
			case 2:
				if(Locale.getDefault().getLanguage().equals("zh")||Locale.getDefault().getLanguage().equals("zh_CN")){
					tutorialPage.setImageResource(R.drawable.new_func3);
				}else{
					tutorialPage.setImageResource(R.drawable.new_func3en);
				}
				break;
			case 3:
				if(Locale.getDefault().getLanguage().equals("zh")||Locale.getDefault().getLanguage().equals("zh_CN")){
					tutorialPage.setImageResource(R.drawable.new_func4);
				}else{
					tutorialPage.setImageResource(R.drawable.new_func4en);
				}
				break;
				
		}
		return tutorialPage;
	}
	
	
}
