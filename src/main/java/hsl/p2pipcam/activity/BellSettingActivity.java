/*
 * Lets the user pick one of three bundled sounds for the alarm bell. A tap plays the sound, moves
 * the check mark and writes its raw resource id to the "alarm_bell" key of the "AlarmBellSet"
 * preferences, and initViews reads that key back to mark the saved choice. One MediaPlayer field
 * is replaced on each tap and released when the screen is destroyed.
 */
package hsl.p2pipcam.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;

import hsl.lugwayhome.R;

/**
 * 门铃设置声音，有三种方式
 */
public class BellSettingActivity extends BaseActivity implements OnClickListener
{
	
	
	private SharedPreferences sPre;
	private SharedPreferences.Editor edit;
	private MediaPlayer mediaPlayer;
	private FrameLayout oneItem;
	private FrameLayout twoItem;
	private FrameLayout threeItem;


	private ImageView oneImage;
	private ImageView twoImage;
	private ImageView threeImage;

	// 铃声数组
	private Integer[] soundArr = new Integer[]
	{ R.raw.sms_received3, R.raw.photoshutter,R.raw.alarm };

	// 当前铃声
	private int resID = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		setContentView(R.layout.bell_setting_screen);
		sPre = getSharedPreferences("AlarmBellSet", Context.MODE_MULTI_PROCESS);
		edit = sPre.edit();
		// When nothing has been saved yet, the first sound in soundArr counts as the current one.
		resID = sPre.getInt("alarm_bell", R.raw.sms_received3);// 获得当前门铃声音
		initViews();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (mediaPlayer != null)
		{
			mediaPlayer.release();
		}
	}

	private void initViews()
	{
		initHeaderView();
		setTitleText(getResources().getString(R.string.setting_alerm_voice));
		setBackText(getResources().getString(R.string.back));
		hideFunction();
		oneItem = (FrameLayout) findViewById(R.id.one_item);
		twoItem = (FrameLayout) findViewById(R.id.tow_item);
		threeItem = (FrameLayout) findViewById(R.id.three_item);
		oneItem.setOnClickListener(this);
		twoItem.setOnClickListener(this);
		threeItem.setOnClickListener(this);

		oneImage = (ImageView) findViewById(R.id.one_image);
		twoImage = (ImageView) findViewById(R.id.tow_image);
		threeImage = (ImageView) findViewById(R.id.three_image);

		// Marks only the item whose resource id equals the saved one; a saved id that is not in
		// soundArr leaves all three unmarked.
		for (int i = 0; i < soundArr.length; i++)
		{
			int resid = soundArr[i];
			if (resid == resID)
			{
				if (i == 0)
				{
					oneImage.setImageResource(R.drawable.select_ok);
				}
				else if (i == 1)
				{
					twoImage.setImageResource(R.drawable.select_ok);
				}
				else if(i == 2)
				{
					threeImage.setImageResource(R.drawable.select_ok);
				}
			}
		}
	}
	
	/**
	 * Creates a new player on every call, after releasing the previous one.
	 */
	private void palySound(int resid)
	{
		try
		{
			// Releasing the old player first means quick taps never leave more than one player
			// alive.
			if (mediaPlayer != null)
			{
				mediaPlayer.release();
			}
			mediaPlayer = MediaPlayer.create(BellSettingActivity.this, resid);
			mediaPlayer.start();
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View view)
	{
		// Each branch clears the other two marks, so exactly one item shows the check after a tap.
		int id = view.getId();
		if (id == R.id.one_item)
		{
			oneImage.setImageResource(R.drawable.select_ok);
			twoImage.setImageBitmap( null );
			threeImage.setImageBitmap(null);
			palySound(soundArr[0]);
			edit.putInt("alarm_bell", soundArr[0]);
			// commit writes synchronously, so the choice is already stored when the click returns
			// and initViews reads it on the next visit.
			edit.commit();
		}
		else if (id == R.id.tow_item)
		{
			oneImage.setImageBitmap( null );
			twoImage.setImageResource(R.drawable.select_ok);
			threeImage.setImageBitmap(null);
			palySound(soundArr[1]);
			edit.putInt("alarm_bell", soundArr[1]);
			edit.commit();
		}
		else if(id == R.id.three_item)
		{
			oneImage.setImageBitmap( null );
			twoImage.setImageBitmap( null );
			threeImage.setImageResource(R.drawable.select_ok);
			palySound(soundArr[2]);
			edit.putInt("alarm_bell", soundArr[2]);
			edit.commit();
		}
	}
}
