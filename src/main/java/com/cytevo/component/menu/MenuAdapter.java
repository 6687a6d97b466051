/*
 * Supplies the rows of the main popup menu and carries out the choice made on a row. buildItems
 * fills a list of title-and-icon entries from resources, and getView binds them and attaches one
 * touch listener to each newly inflated row view. On ACTION_UP that listener reads the row's
 * current title and compares it with the labels from loadLabels to choose a dialog, an activity or
 * the BLE connect flow, dismissing the popup for each match. pressState, changed through
 * setPressState by MenuTouchListener, lets a rebind clear leftover highlights.
 */
package com.cytevo.component.menu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cytevo.component.config.ConfigActivity;
import com.cytevo.component.help.HelpActivity;
import com.cytevo.soundtest.MainActivity;
import com.cytevo.soundtest.R;
import com.cytevo.soundtest.ThemeColors;
import com.cytevo.soundtest.ThisApplication;
import com.cytevo.soundtest.state.PlaybackState;
import com.cytevo.soundtest.util.AppUtils;
import com.cytevo.soundtest.util.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * getCount, getItem and getItemId are overridden to read this.items rather than the list held by
 * ArrayAdapter.
 */
public class MenuAdapter extends ArrayAdapter {

	/**
	 * A value of 1 makes getView clear the background of a bound row, and 0 leaves it as it is.
	 * Only setPressState changes it.
	 */
	private int pressState = 0;
	private MainActivity activity;
	private Resources resources;
	private List<MenuEntry> items;
	/**
	 * Titles the touch listener compares against. Each comes from the same string resource as its
	 * entry in buildItems, so a row title and its label are equal strings.
	 */
	private String aboutLabel;
	private String licenseLabel;
	private String configLabel;
	private String bleLabel;
	private String contactUsLabel;
	private String helpLabel;
	private String lineControllerLabel;
	/**
	 * Application context, used to inflate most dialog layouts and to read version and device
	 * info. The dialogs themselves are built on activity.
	 */
	private Context context;
	private PopupWindow popup;

	public MenuAdapter(PopupWindow p, MainActivity activity) {
		// buildItems runs twice, here and on the next line, so super and items hold separate lists
		// with the same entries. It is static so it can run before the super constructor returns.
		super(ThisApplication.getAppContext(), 0, buildItems());

		this.items = buildItems();

		this.activity = activity;
		this.popup = p;

		// Must run before any row is touched, because the listener matches titles against these
		// labels and a null label never matches.
		loadLabels();
	}

	private void loadLabels() {
		context = ThisApplication.getAppContext();
		resources = ThisApplication.getAppContext().getResources();
		aboutLabel = resources.getString(R.string.menu_about);
		licenseLabel = resources.getString(R.string.menu_license);
		configLabel = resources.getString(R.string.menu_config);
		lineControllerLabel = resources.getString(R.string.menu_lineController);
		bleLabel = resources.getString(R.string.menu_ble);
		contactUsLabel = resources.getString(R.string.menu_contactUs);
		helpLabel = resources.getString(R.string.menu_help);
	}

	/**
	 * Returns 5 entries, or 7 when the API level is 18 or higher and the language is "zh". The
	 * extras are line controller in second place and BLE in sixth. For example, API 17 in "zh"
	 * gives config, license, about, contact us and help.
	 */
	private static List<MenuEntry> buildItems() {
		List<MenuEntry> items = new ArrayList<MenuEntry>();
		Resources resources = ThisApplication.getAppContext().getResources();
		
		items.add(new MenuEntry(resources.getString(R.string.menu_config), resources.getDrawable(R.drawable.img_set)));
		
		if (Build.VERSION.SDK_INT >= 18) {
		    if ("zh".equals(AppUtils.getLanguage())) {
			items.add(new MenuEntry(resources.getString(R.string.menu_lineController), resources.getDrawable(R.drawable.img_linecontroller)));
		    }
		}

		items.add(new MenuEntry(resources.getString(R.string.menu_license), resources.getDrawable(R.drawable.img_license)));
		items.add(new MenuEntry(resources.getString(R.string.menu_about), resources.getDrawable(R.drawable.img_about)));
		items.add(new MenuEntry(resources.getString(R.string.menu_contactUs), resources.getDrawable(R.drawable.img_contactus)));
		
		if (Build.VERSION.SDK_INT >= 18) {
		    if ("zh".equals(AppUtils.getLanguage())) {
		        items.add(new MenuEntry(resources.getString(R.string.menu_ble), resources.getDrawable(R.drawable.img_connhandle)));
		    }
		}

		items.add(new MenuEntry(resources.getString(R.string.menu_help), resources.getDrawable(R.drawable.img_help)));
		return items;
	}
	
	/**
	 * Dismisses the popup first. The email button leaves the dialog open while the mail chooser
	 * starts, and only the close button dismisses it.
	 */
	private void showContactDialog() {
		popup.dismiss();

		LayoutInflater inflater = LayoutInflater.from(context);

		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.contactus_view, null);
		Button emailBtn = (Button) layout.findViewById(R.id.emailUsBtn);
		emailBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendFeedbackEmail();
			}
		});

		
		// The builder takes activity rather than the application context, because a dialog window
		// needs an activity to attach to.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_DARK);
		builder.setView(layout);
		final AlertDialog dialog = builder.create();
		
		// Wired after create() because its listener needs the final dialog reference.
		Button cancelBtn = (Button) layout.findViewById(R.id.closeContactUsBtn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}
	
	/**
	 * Unlike the other dialogs, this one inflates with activity and uses the light Holo theme.
	 */
	private void showLineControllerDialog() {
		popup.dismiss();

		LayoutInflater inflater = LayoutInflater.from(activity);

		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.linecontroller_ad, null);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT);
		builder.setView(layout);
		final AlertDialog dialog = builder.create();
		
		// 链接可点击
		TextView tv = (TextView) layout.findViewById(R.id.lcontrollerAdTextView);
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		
		Button toWebBtn = (Button) layout.findViewById(R.id.toLineControllerWebSiteBtn);
		// Opens a fixed web address through ACTION_VIEW. The dialog is not dismissed.
		toWebBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();   
				intent.setAction("android.intent.action.VIEW");    
				Uri content_url = Uri.parse("https://store.example");   
				intent.setData(content_url);  
				activity.startActivity(intent);   
			}
		});
		
		Button cancelBtn = (Button) layout.findViewById(R.id.cancelLineControllerAdBtn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}

	private void showAboutDialog() {
		popup.dismiss();

		LayoutInflater inflater = LayoutInflater.from(context);

		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.about_view, null);
		Button emailBtn = (Button) layout.findViewById(R.id.emailBtn);
		emailBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendFeedbackEmail();
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_DARK);
		builder.setView(layout);
		final AlertDialog dialog = builder.create();
		
		TextView titleTextView = (TextView) layout.findViewById(R.id.aboutTitle);
		// The title is the about label, a space, the app name, a line break, and then the version
		// label followed directly by the version name with no separator added.
		titleTextView.setText(AppUtils.getResources().getString(R.string.menu_about) + " " +  AppUtils.getResources().getString(R.string.app_name) + "\n" +  AppUtils.getResources().getString(R.string.app_version) + AppUtils.getVersionName(context));

		Button cancelBtn = (Button) layout.findViewById(R.id.closeAboutBtn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Same pattern as the about dialog, but with only a close button.
	 */
	private void showLicenseDialog() {
		popup.dismiss();
		
		LayoutInflater inflater = LayoutInflater.from(context);

		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.license_view, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_DARK);
		builder.setView(layout);
		final AlertDialog dialog = builder.create();
		Button cancelBtn = (Button) layout.findViewById(R.id.closeLicenceBtn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}
	/**
	 * Starts a chooser for a plain-text send to the address from resources. The body is a newline,
	 * a dashed line and a blank line before the device summary, so the top is left free for the
	 * user's message.
	 */
	private void sendFeedbackEmail() {
		String deviceInfo = DeviceInfo.getDeviceSummary(context);
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);   
		emailIntent.setType("text/plain");   
		String recv = AppUtils.getResources().getString(R.string.menu_about_content_emailAddr);

		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { recv } );   
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "\n-------------------------------\n\n" + deviceInfo);   
		activity.startActivity(Intent.createChooser(emailIntent, ""));

	}
	/**
	 * Dismisses the popup before handing off to the activity's location check and connect step.
	 */
	private void openBleSettings() {
		popup.dismiss();
	
		activity.checkLocationAndConnect();
	}

	/**
	 * Throws IndexOutOfBoundsException for an index outside 0 to getCount() - 1.
	 */
	public MenuEntry getMenuItem(int index) {

		return this.items.get(index);
	}

	public void setPressState(int state) {
		this.pressState = state;
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int position) {
		return getMenuItem(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Only a newly inflated row gets a listener, with its own pressX and pressY. A recycled
		// convertView keeps the listener it was given when it was created.
		if (convertView == null) {
			convertView = LayoutInflater.from(ThisApplication.getAppContext()).inflate(R.layout.menu_list_itemview,null);
			convertView.setOnTouchListener(new View.OnTouchListener() {
				private int pressX = 0;
				private int pressY = 0;
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int x = (int) event.getX();
					int y = (int) event.getY();

					int pressColor;
					if (event.getAction() == MotionEvent.ACTION_UP) {
						v.setBackgroundColor(Color.argb(0, 0x33, 0x33, 0x33));

						// The title shown on the row, which a recycled row has changed since.
						String title = ((TextView) v.findViewById(R.id.menuItemTextView)).getText().toString();

						// A blank title does nothing and leaves the popup open.
						if (title == null || title.trim().length() == 0) {
							return true;
						}

						// Checks run in this order, so if two labels were equal strings the
						// earlier check would win.
						if (title.equals(aboutLabel)) {
							showAboutDialog();
							return true;
						}

						if (title.equals(licenseLabel)) {
							showLicenseDialog();
							return true;
						}
						
						if (title.equals(configLabel)) {
							popup.dismiss();
							Intent intent = new Intent(activity, ConfigActivity.class);
						    activity.startActivity(intent);
						    activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_from_left);
						    return true;
						}
						
						// Both branches consume the touch. Below API 18 the BLE row is never
						// built, so the else branch is not reached from a built row.
						if (title.equals(bleLabel)) {
							if (Build.VERSION.SDK_INT >= 18) {
								openBleSettings();
							    return true;
							} else {
								return true;
							}
						}
						
						if (title.equals(contactUsLabel)) {
							showContactDialog();
							return true;
						}
						
						if (title.equals(helpLabel)) {
							popup.dismiss();
							Intent intent = new Intent(activity, HelpActivity.class);
						    activity.startActivity(intent);
						    activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_from_left);
							return true;
						}
						
						if (title.equals(lineControllerLabel)) {
							showLineControllerDialog();
							return true;
						}
						
						// An unmatched title consumes the touch and leaves the popup open.
						return true;
					}else if (event.getAction() == MotionEvent.ACTION_DOWN) {
						pressX = x;
						pressY = y;
						// DOWN records the start point used by MOVE and shows the theme's press
						// color.
						pressColor = ThemeColors.pressColor;
					} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
						int offsetX = pressX - x;
						int offsetY = pressY - y;
						// Shift binds tighter than <, so the limit is half of touchDistance; 120
						// gives 60 px. The highlight stays while x is inside the row and vertical
						// drift is below that limit.
						if(x > 0 && x < v.getWidth() && Math.abs(offsetY) < PlaybackState.touchDistance >> 1) {
							pressColor = ThemeColors.pressColor;
						}else {
							pressColor = Color.argb(0, 0x33, 0x33, 0x33);
						}
					} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
						// CANCEL clears the highlight and runs no action.
						pressColor = Color.argb(0, 0x33, 0x33, 0x33);
					} else {
						// Any other action returns here and leaves the background unchanged.
						return true;
					}
					v.setBackgroundColor(pressColor);

					return true;
				}

			});

		}
		
		// After MenuTouchListener sets 1 and calls notifyDataSetChanged, rebinding wipes any
		// highlight left on a row view.
		if (pressState == 1)
			convertView.setBackgroundColor(Color.argb(0, 0x33, 0x33, 0x33));

		MenuEntry user = getMenuItem(position);

		TextView userTitle = (TextView) convertView.findViewById(R.id.menuItemTextView);
		ImageView imageView = (ImageView) convertView.findViewById(R.id.menuItemImageView);
		userTitle.setText(user.getTitle());

		// A null icon gets a default image, so a reused row never keeps the icon of the entry it
		// showed before.
		if (user.getIcon() != null) {
			imageView.setImageDrawable(user.getIcon());
		} else {
			imageView.setImageResource(R.drawable.openfilel);
		}

		return convertView;
	}
}
