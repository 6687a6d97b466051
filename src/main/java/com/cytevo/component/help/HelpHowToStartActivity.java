/*
 * Builds a help screen whose steps 4 to 6 are written in code in one of three languages, chosen
 * from the AppUtils language and country: zh with CN gets simplified Chinese, zh with TW or HK
 * gets traditional Chinese, and anything else gets English. Steps 4 and 6 are HTML whose img tags
 * carry numeric drawable ids. Html.fromHtml hands each src to an ImageGetter, which parses it,
 * loads the drawable and sizes it in dp. One StringBuilder is cleared and refilled for each step,
 * and the activity joins ActivityStack in onCreate and leaves it in onDestroy.
 */
package com.cytevo.component.help;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.cytevo.soundtest.ActivityStack;
import com.cytevo.soundtest.R;
import com.cytevo.soundtest.util.AppUtils;

// show howtostart help dialog
public class HelpHowToStartActivity extends Activity
{
	/**
	 * Its listener only calls finish, so closing through this button also gets the slide
	 * animation.
	 */
	private Button howToStartButton;
	/**
	 * Each step TextView is looked up and filled once in onCreate and is not touched afterwards.
	 */
	private TextView		step6Text;
	private TextView		step4Text;
	private TextView		step5Text;

	@Override
	public void finish() 
	{
		super.finish();
	    // Runs after super.finish so the exit uses the slide animations instead of the default
	    // transition; every path through finish, including the Back key and the button listener,
	    // gets it.
	    overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_from_right);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android throws if a window feature is requested
		// after content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_help_how_to_start);
		// Paired with removeActivity in onDestroy, so each registration is undone when the
		// activity is destroyed.
		ActivityStack.addActivity(this);
		
		howToStartButton = (Button) findViewById(R.id.howToStarte2HelpBtn);
		howToStartButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HelpHowToStartActivity.this.finish();
			}
		});	
		
		// One builder serves all three steps: it is cleared with delete(0, length) before steps 5
		// and 6 are appended, so each TextView gets only its own step's text.
		StringBuilder step4Str = new StringBuilder();
		// The literal is on the left of each equals, so a null language or country simply fails
		// the test; zh with any country other than CN, TW or HK falls through to the English text.
		if ( "zh".equals(AppUtils.getLanguage())  && "CN".equals(AppUtils.getCountry()))
		{
			step4Str.append("第4步：按下 “复读” ");
			step4Str.append("按钮，复读开始。此时你可以拖动");
			step4Str.append("<img src='2131099903'>");		//	R.drawable.startpointer
			// The &nbsp; entities put fixed spaces between adjacent icons.
			step4Str.append("&nbsp;&nbsp;");
			step4Str.append("<img src='2131099773'>");		//	R.drawable.endpointer
			step4Str.append(" 图标 或者 按");
			step4Str.append("<img src='2131099831'>");		//	R.drawable.loopstart_minus_btn_unp_s
			step4Str.append("&nbsp;");
			step4Str.append("<img src='2131099827'>");		//	R.drawable.loopstart_add_btn_unp_s
			step4Str.append("&nbsp;");
			step4Str.append("<img src='2131099823'>");		//	R.drawable.loopend_minus_btn_unp_s
			step4Str.append("&nbsp;");
			step4Str.append("<img src='2131099819'>");		//	R.drawable.loopend_add_btn_unp_s
			step4Str.append("按钮去改变复读起点和终点。");
			step4Str.append("你可以按下 “复习+” 按钮收藏正在复读的这一段歌曲供以后复习;");
			step4Str.append("按下 “调速” 按钮改变歌曲的播放速度。");
		}
		else if ( "zh".equals(AppUtils.getLanguage()) && 
				  ("TW".equals(AppUtils.getCountry()) || "HK".equals(AppUtils.getCountry())) )
		{
			step4Str.append("第四步：按下 “循環”");
			step4Str.append(" 按鈕，循環開始。此時你可以拖動");
			step4Str.append("<img src='2131099903'>");		//	R.drawable.startpointer
			step4Str.append("&nbsp;&nbsp;");
			step4Str.append("<img src='2131099773'>");		//	R.drawable.endpointer
			step4Str.append(" 圖標 或者按");
			step4Str.append("<img src='2131099831'>");		//	R.drawable.loopstart_minus_btn_unp_s
			step4Str.append("&nbsp;");
			step4Str.append("<img src='2131099827'>");		//	R.drawable.loopstart_add_btn_unp_s
			step4Str.append("&nbsp;");
			step4Str.append("<img src='2131099823'>");		//	R.drawable.loopend_minus_btn_unp_s
			step4Str.append("&nbsp;");
			step4Str.append("<img src='2131099819'>");		//	R.drawable.loopend_add_btn_unp_s
			step4Str.append("按鈕去改變循環起點和終點。");
			step4Str.append("你可以按下 “複習+” 按鈕收藏正在循環的這一段歌曲供以後複習；");
			step4Str.append("按下 “調速” 按鈕改變歌曲的播放速度。");
		}
		else
		{
			step4Str.append("Step 4:  Press \"Loop\" button, the loop begins.");
			step4Str.append("You can drag");
			step4Str.append("<img src='2131099903'>");		//	R.drawable.startpointer
			step4Str.append("&nbsp;&nbsp;");
			step4Str.append("<img src='2131099773'>");		//	R.drawable.endpointer
			step4Str.append("icon or press");
			step4Str.append("<img src='2131099831'>");		//	R.drawable.loopstart_minus_btn_unp_s
			step4Str.append("&nbsp;");
			step4Str.append("<img src='2131099827'>");		//	R.drawable.loopstart_add_btn_unp_s
			step4Str.append("&nbsp;");
			step4Str.append("<img src='2131099823'>");		//	R.drawable.loopend_minus_btn_unp_s
			step4Str.append("&nbsp;");
			step4Str.append("<img src='2131099819'>");		//	R.drawable.loopend_add_btn_unp_s
			step4Str.append("button to change the loop start and the loop end.");
			step4Str.append("You can press  \"Review+\" button to collect current segment");
			step4Str.append(" audio for reviewing later.");
			step4Str.append("Press \"Volocity\" button to change velocity of playing.");
		}

		step4Text = (TextView)findViewById(R.id.help_howtostart_step4);
		// Html.fromHtml calls this getter once for each img tag, passing its src string; the null
		// TagHandler means no custom tags are handled.
		step4Text.setText(Html.fromHtml(step4Str.toString(), new Html.ImageGetter()
        {
            @Override
            public Drawable getDrawable(String source) 
            {
                int id;
                float pixel;
                
                // Integer.parseInt throws NumberFormatException on a non-numeric src; every src
                // built above is a run of digits.
                id = Integer.parseInt(source);
                
                Drawable d = AppUtils.getResources().getDrawable(id);
                // The parsed id is compared with R.drawable constants. The two pointer icons
                // become 25 by 25 dp, the four loop adjust buttons become 20 by 20 dp, and any id
                // that matches none of them gets a 50 by 22 dp box. For example, a src equal to
                // R.drawable.startpointer takes the first branch and gets 25 by 25 dp.
                if ( (id == R.drawable.startpointer)|| 
                	 (id == R.drawable.endpointer) )
                	pixel = 25.0F;
                else if ( (id == R.drawable.loopstart_minus_btn_unp_s)|| 
             		 (id == R.drawable.loopstart_add_btn_unp_s) ||
             		 (id == R.drawable.loopend_minus_btn_unp_s) ||
             		 (id == R.drawable.loopend_add_btn_unp_s) )
                	pixel = 20.0F;
                else
                {
                	// This fallback returns early because pixel is left unassigned on this path.
                	d.setBounds(0, 0, AppUtils.dpToPx(50.0F), AppUtils.dpToPx(22.0F));
                	return d;
                }
                
                // Bounds must be set before returning, since a drawable's default bounds are empty
                // and the image would take up no space.
                d.setBounds(0, 0, AppUtils.dpToPx(pixel), AppUtils.dpToPx(pixel));
                return d;

            }
        }, null));	

		// The step 4 text has already been copied out by toString, so the builder can be emptied
		// and reused for step 5.
		step4Str.delete(0, step4Str.length());
		
		
		if ( "zh".equals(AppUtils.getLanguage()) && 
				  "CN".equals(AppUtils.getCountry()))
		{
			step4Str.append("第5步：在复读状态下，按下 “跟读” 按钮，便可以开始模仿当前正在复读的这段歌曲，模仿完后，");
			step4Str.append("按 “对比” 按钮将循环播放你的模仿声和原声。");
		}
		else if ( "zh".equals(AppUtils.getLanguage()) && 
				  ("TW".equals(AppUtils.getCountry()) || "HK".equals(AppUtils.getCountry()) ) )
		{
			step4Str.append("第5步：在循環狀態下，按下 “模仿” 按鈕，便可以開始模仿當前正在循環的這段歌曲，");
			step4Str.append("模仿完后，按 “對比” 按鈕將循環播放你的模仿聲和原聲。");
		}
		else
		{
			step4Str.append("Step 5:  In playing loop, press \"Imitate\" button, you can imitate current segment audio.");
			step4Str.append("then press  \"Compare\" button, this player will play repeatedly your imitated sound and current segment audio.");
		}

		step5Text = (TextView)findViewById(R.id.help_howtostart_step5);
		// Step 5 has no markup, so it is set as plain text without Html.fromHtml.
		step5Text.setText(step4Str.toString());	
		
		step4Str.delete(0, step4Str.length());
		if ( "zh".equals(AppUtils.getLanguage()) && 
				  "CN".equals(AppUtils.getCountry()))
		{
			step4Str.append("第6步：你可以再次按下“复读”");
			step4Str.append("按钮切换回复读，按下");
			step4Str.append("<img src='2131099873'>");		//	R.drawable.pause_btn_unp_s
			step4Str.append("按钮暂停复读；按下");
			step4Str.append("<img src='2131099877'>");		//	R.drawable.play_btn_unp_s
			step4Str.append(" 按钮退出复读回到正常播放。");
		}
		else if ( "zh".equals(AppUtils.getLanguage()) && 
				  ("TW".equals(AppUtils.getCountry()) || "HK".equals(AppUtils.getCountry())) )
		{
			step4Str.append("第6步：你可以再次按下“循環”");
			step4Str.append("按鈕切換回循環，按下");
			step4Str.append("<img src='2131099873'>");		//	R.drawable.pause_btn_unp_s
			step4Str.append("按鈕暫停循環；按下");
			step4Str.append("<img src='2131099877'>");		//	R.drawable.play_btn_unp_s
			step4Str.append("按鈕退出循環回到正常播放。");
		}
		else
		{
			step4Str.append("Step 6:  You can press \"Loop\" ");
			step4Str.append("button again to back to playing loop,press");
			step4Str.append("<img src='2131099873'>");		//	R.drawable.pause_btn_unp_s
			step4Str.append("button pause playing loop,press");
			step4Str.append("<img src='2131099877'>");		//	R.drawable.play_btn_unp_s
			step4Str.append(" button quit playing loop and return normal playing.");
		}
		
		step6Text = (TextView)findViewById(R.id.help_howtostart_step6);
		// Unlike the step 4 getter, this one sizes every icon in step 6 to the same 50 by 22 dp
		// box, whatever its id.
		step6Text.setText(Html.fromHtml(step4Str.toString(), new Html.ImageGetter() 
		{
            @Override
            public Drawable getDrawable(String source) 
            {
                int id;
                
                id = Integer.parseInt(source);
                
                Drawable d = AppUtils.getResources().getDrawable(id);
                d.setBounds(0, 0, AppUtils.dpToPx(50.0F), AppUtils.dpToPx(22.0F));
                return d;
            }
		}, null));	
	}
	

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// This undoes the addActivity call made in onCreate.
		ActivityStack.removeActivity(this);
	}
}
