/*
 * Shows one stored picture in a SuperImageView under the shared header, which has a back label.
 */
package hsl.p2pipcam.activity;

import android.os.Bundle;

import hsl.lugwayhome.R;
import hsl.p2pipcam.component.SuperImageView;
import hsl.p2pipcam.util.FileHelper;

/*
 * 图片简单查看类
 */
public class PictureViewActivity extends BaseActivity {
	
	private SuperImageView imageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picture_screen);
		
		initHeaderView();
		setTitleText(getResources().getString(R.string.check_localpic));
		setBackText(getResources().getString(R.string.back));
		hideFunction();
		
		imageView = (SuperImageView)findViewById(R.id.picture);
		
		// The path comes from the filePath intent extra, and FileHelper decodes it into the bitmap
		// shown.
		imageView.setImageBitmap(FileHelper.decodeImage(getIntent().getStringExtra("filePath")));
	}
}
