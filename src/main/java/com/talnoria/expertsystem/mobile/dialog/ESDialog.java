package com.talnoria.expertsystem.mobile.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talnoria.expertsystem.mobile.R;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Displays a customized dialog box
 * 
 * 
 */
public class ESDialog extends Dialog {

	/**
	 * Dialog mode that is set with {@link #setDialogMode(int)} that indicates
	 * the dialog should look like a normal alert dialog with buttons. This is
	 * the default dialog appearance.
	 * 
	 */
	public static final int DIALOG_MODE_ALERT = 0;

	/**
	 * Dialog mode that is set with {@link #setDialogMode(int)} that indicates
	 * the dialog should look like a progress dialog with a progress bar and
	 * text. This is very similar to how a progress dialog looks on Android.
	 * 
	 * 
	 */
	public static final int DIALOG_MODE_PROGRESS = 1;

	/**
	 * Default image shown for an alert dialog.
	 * 
	 * 
	 */
	public static final int DEFAULT_ALERT_IMAGE = R.drawable.es_dialog_alert;

	/**
	 * Default image shown for a confirm dialog.
	 * 
	 * 
	 */
	public static final int DEFAULT_CONFIRM_IMAGE = R.drawable.es_dialog_confirm;

	/**
	 * Default image show for a success dialog.
	 * 
	 * 
	 */
	public static final int DEFAULT_SUCCESS_IMAGE = R.drawable.es_dialog_success;

	/**
	 * Default loading image
	 * 
	 * 
	 */
	public static final int DEFAULT_LOADING_IMAGE = R.drawable.es_dialog_loading;

	/**
	 * Default loading animation speed in ms
	 * 
	 * 
	 */
	public static final int DEFAULT_LOADING_ANIMATION_SPEED = 2000;

	/**
	 * Default icon shown in the title.
	 * 
	 * 
	 */
	public static final int DEFAULT_ICON = R.drawable.es_dialog_icon;

	private Context mContext = null;
	private int mDialogMode = DIALOG_MODE_ALERT;

	// The dialog view
	private View mLayout = null;

	// Buttons
	private Button mPositiveButton = null;
	private Button mNeutralButton = null;
	private Button mNegativeButton = null;
	private LinearLayout mBtnSeparator1 = null;
	private LinearLayout mBtnSeparator2 = null;

	private LinearLayout mProgressView = null;
	private LinearLayout mDivider = null;
	private LinearLayout mButtonsView = null;
	private LinearLayout mContent = null;
	private ScrollView mScrollView = null;

	private int DEFAULT_PROGRESS_TEXT_SIZE = 14;

	// Content view
	private View mContentView = null;

	// Icon and images
	private ImageView mIcon = null;
	private ImageView mImage = null;

	// Text views
	private TextView mTitle = null;
	private TextView mMessage = null;

	// Text
	private String mTitleText = null;
	private CharSequence mMessageText = null;
	private int mMessageSize = 0;
	private String mPositiveButtonText = null;
	private String mNeutralButtonText = null;
	private String mNegativeButtonText = null;
	private int mIconResource = 0;
	private int mImageResource = 0;

	private boolean mCancelable = false;
	private boolean mAutoCancel = true;
	private boolean mIsAnimation = false;
	// Progress dialog
	private ESProgressBar mProgressBar = null;

	// Buttons On Click
	private DialogInterface.OnClickListener mPositiveButtonClickListener = null;
	private DialogInterface.OnClickListener mNeutralButtonClickListener = null;
	private DialogInterface.OnClickListener mNegativeButtonClickListener = null;

	private AdapterView.OnItemClickListener mChoiceItemClickListener = null;

	private ListView mListView = null;
	private String[] mChoiceItems = null;

	private int mMax = 100;
	private int mProgress = 0;

	// Timer
	private long mTimeOut = 0;
	private OnTimeOutListener mTimeOutListener = null;
	private Timer mTimer = null;

	// Rotate Animation
	private RotateAnimation animation;

	/**
	 * Create an ESDialog
	 * 
	 * @param context
	 */
	public ESDialog(Context context) {
		// Call the super constructor and set the theme to Dialog
		super(context, R.style.Dialog);

		mContext = context;

		mLayout = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.es_dialog, null);
		mPositiveButton = (Button) mLayout.findViewById(R.id.es_dialog_positiveButton);
		mNeutralButton = (Button) mLayout.findViewById(R.id.es_dialog_neutralButton);
		mNegativeButton = (Button) mLayout.findViewById(R.id.es_dialog_negativeButton);
		mBtnSeparator1 = (LinearLayout) mLayout.findViewById(R.id.es_dialog_btn_separator1);
		mBtnSeparator2 = (LinearLayout) mLayout.findViewById(R.id.es_dialog_btn_separator2);
		mProgressView = (LinearLayout) mLayout.findViewById(R.id.es_dialog_progress_view);
		mDivider = (LinearLayout) mLayout.findViewById(R.id.es_dialog_progress_view);
		mButtonsView = (LinearLayout) mLayout.findViewById(R.id.es_dialog_buttons_view);
		mContent = (LinearLayout) mLayout.findViewById(R.id.es_dialog_content);
		mScrollView = (ScrollView) mLayout.findViewById(R.id.es_dialog_content_scroll);
		
		// Get the icon and image ImageViews and text views
		mIcon = (ImageView) mLayout.findViewById(R.id.es_dialog_icon);
		mImage = (ImageView) mLayout.findViewById(R.id.es_dialog_image);
		mTitle = (TextView) mLayout.findViewById(R.id.es_dialog_title);
		mMessage = (TextView) mLayout.findViewById(R.id.es_dialog_message);

		// Animating the image
		animation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(DEFAULT_LOADING_ANIMATION_SPEED);
		animation.setRepeatMode(Animation.RESTART);
		animation.setRepeatCount(Animation.INFINITE);
		animation.setInterpolator(new LinearInterpolator());

		mImage.setAnimation(animation);
		animation.startNow();

		WindowManager manager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		int width = manager.getDefaultDisplay().getWidth();
		// set the content view
		addContentView(mLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		Window window = getWindow();
		window.setGravity(Gravity.CENTER);
		WindowManager.LayoutParams wl = window.getAttributes();

		// The window is sized to 90% of the screen width, e.g. 480 px gives 432 px.
		wl.width = (int) (width * 0.9);
	}

	/**
	 * Displays the dialog box
	 */
	@Override
	public void show() {

		// Setting title
		if (mTitleText != null)
			mTitle.setText(mTitleText);

		// Setting icon
		if (mIconResource != 0) {
			mIcon.setImageResource(mIconResource);
		} else {
			mIcon.setVisibility(View.GONE);
		}

		// Setting image
		if (mImageResource != 0) {
			mImage.setVisibility(View.VISIBLE);
			mImage.setImageResource(mImageResource);
		} else {
			mImage.setVisibility(View.GONE);
		}
		// A new rotation is started on each show so a reshown dialog keeps spinning.
		if (mIsAnimation) {
			Animation animation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			animation.setDuration(DEFAULT_LOADING_ANIMATION_SPEED);
			animation.setRepeatMode(Animation.RESTART);
			animation.setRepeatCount(Animation.INFINITE);
			animation.setInterpolator(new LinearInterpolator());

			mImage.setAnimation(animation);
			animation.startNow();
		}

		// When no button text is set, the whole button row is hidden.
		if (mPositiveButtonText == null && mNeutralButtonText == null && mNegativeButtonText == null) {
			mButtonsView.setVisibility(View.GONE);
			mDivider.setVisibility(View.GONE);
		}

		// Setting the positive button
		if (mPositiveButtonText != null) {
			mPositiveButton.setText(mPositiveButtonText);

			// Setting the positive button click listener
			if (mPositiveButtonClickListener != null) {
				mPositiveButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						mPositiveButtonClickListener.onClick(ESDialog.this, Dialog.BUTTON_POSITIVE);
						// Whether the positive button dismisses after its callback depends on
						// mAutoCancel, which is true by default.
						if (mAutoCancel)
							ESDialog.this.dismiss();
					}
				});
			}
		} else {
			mPositiveButton.setVisibility(View.GONE);
		}

		// Setting the neutral button
		if (mNeutralButtonText != null) {
			mNeutralButton.setText(mNeutralButtonText);

			// Setting the neutral button click listener
			if (mNeutralButtonClickListener != null) {
				mNeutralButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						mNeutralButtonClickListener.onClick(ESDialog.this, Dialog.BUTTON_NEUTRAL);
						ESDialog.this.dismiss();
					}
				});
			}
		} else {
			mNeutralButton.setVisibility(View.GONE);
		}

		// Setting the negative button
		if (mNegativeButtonText != null) {
			mNegativeButton.setText(mNegativeButtonText);

			// Setting the negative button click listener
			if (mNegativeButtonClickListener != null) {
				mNegativeButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						mNegativeButtonClickListener.onClick(ESDialog.this, Dialog.BUTTON_NEGATIVE);
						ESDialog.this.dismiss();
					}
				});
			}
		} else {
			mNegativeButton.setVisibility(View.GONE);
		}

		// Setting our separators
		if (mPositiveButtonText != null && mNeutralButtonText != null && mNegativeButtonText != null) {
			// All three buttons used, display both separators
			mBtnSeparator1.setVisibility(View.VISIBLE);
			mBtnSeparator2.setVisibility(View.VISIBLE);

		} else if (mPositiveButtonText == null && mNeutralButtonText == null && mNegativeButtonText == null) {
			// No separators if no buttons
			mBtnSeparator1.setVisibility(View.GONE);
			mBtnSeparator2.setVisibility(View.GONE);

		} else if (mPositiveButtonText != null && mNeutralButtonText != null && mNegativeButtonText == null) {
			// Only 1 separator if two buttons
			mBtnSeparator1.setVisibility(View.VISIBLE);
			mBtnSeparator2.setVisibility(View.GONE);

		} else if (mPositiveButtonText == null && mNeutralButtonText != null && mNegativeButtonText != null) {
			// Only 1 separator if two buttons
			mBtnSeparator1.setVisibility(View.GONE);
			mBtnSeparator2.setVisibility(View.VISIBLE);

		} else if (mPositiveButtonText != null && mNeutralButtonText == null && mNegativeButtonText != null) {
			// Only 1 separator if two buttons
			mBtnSeparator1.setVisibility(View.VISIBLE);
			mBtnSeparator2.setVisibility(View.GONE);

		} else if (mPositiveButtonText != null && mNeutralButtonText == null && mNegativeButtonText == null) {
			// No separators if one button
			mBtnSeparator1.setVisibility(View.GONE);
			mBtnSeparator2.setVisibility(View.GONE);

		} else if (mPositiveButtonText == null && mNeutralButtonText != null && mNegativeButtonText == null) {
			// No separators if one button
			mBtnSeparator1.setVisibility(View.GONE);
			mBtnSeparator2.setVisibility(View.GONE);

		} else if (mPositiveButtonText == null && mNeutralButtonText == null && mNegativeButtonText != null) {
			// No separators if one button
			mBtnSeparator1.setVisibility(View.GONE);
			mBtnSeparator2.setVisibility(View.GONE);
		}

		// The content area is hidden only when there is neither a message nor an image. A content
		// view or choice list later makes it visible again.
		if (mMessageText == null && mImageResource == 0) {
			mContent.setVisibility(View.GONE);
		}

		// Setting message
		if (mMessageText != null) {
			mMessage.setText(mMessageText);
			// A size of 0 or less keeps the layout's text size.
			if (mMessageSize > 0) {
				mMessage.setTextSize(mMessageSize);
			}
		} else if (mDialogMode == DIALOG_MODE_PROGRESS) {
			// For progress dialogs, setting a little smaller text size
			mMessage.setTextSize(DEFAULT_PROGRESS_TEXT_SIZE);
		}

		// A choice list replaces the content area and hides the button row. Picking an item calls
		// the listener and then always dismisses the dialog.
		if (mChoiceItems != null) {

			mDivider.setVisibility(View.GONE);
			mButtonsView.setVisibility(View.GONE);
			mContent.setVisibility(View.VISIBLE);
			mContent.removeAllViews();
			mContent.addView(mContentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

			// Without an item listener, the rows are shown but tapping one neither reports nor
			// dismisses.
			if (mChoiceItemClickListener != null) {
				mListView.setOnItemClickListener((new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						mChoiceItemClickListener.onItemClick(parent, view, position, id);
						ESDialog.this.dismiss();
					}
				}));
			}
		}

		// Adding the progress bar if it is set
		if (mDialogMode == DIALOG_MODE_PROGRESS) {
			// Each show creates a new progress bar and removes the previous one, so the bar always
			// draws the current mProgress and mMax fields.
			mProgressView.setVisibility(View.VISIBLE);
			mProgressBar = new ESProgressBar(mContext);
			mProgressView.removeAllViews();
			mProgressView.addView(mProgressBar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		// Set content view if it is set
		if (mContentView != null) {
			mContent.setVisibility(View.VISIBLE);
			mContent.removeAllViews();
			mContent.addView(mContentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		this.setCanceledOnTouchOutside(mCancelable);
		this.setCancelable(mCancelable);

		if (mScrollView.getVisibility() == View.VISIBLE) {
			// The scroll view's first child is taken to be a TextView. Text longer than 100
			// characters caps the scroll area at 450 px so the dialog does not outgrow the screen.
			TextView t = (TextView) mScrollView.getChildAt(0);
			if (t.getText().length() > 100) {
				ViewGroup.LayoutParams lp = mScrollView.getLayoutParams();
				lp.height = 450;
				mScrollView.setLayoutParams(lp);
			}
		}

		// Limit the height of long lists
		if (mContentView instanceof ListView) {
			// Lists with more than 5 items are capped at 450 px in height. getLayoutParams is set
			// here because the view was just added with params.
			if (((ListView) mContentView).getCount() > 5) {
				ViewGroup.LayoutParams lp = mContentView.getLayoutParams();
				lp.height = 450;
				mContentView.setLayoutParams(lp);
			}
		}

		super.show();
	}

	/**
	 * Auto cancel the dialog when default buttons are pressed
	 * 
	 * @param aAutoCancel
	 *            set to true for auto cancel
	 */
	public void setAutoCancel(boolean aAutoCancel) {
		mAutoCancel = aAutoCancel;
	}

	/**
	 * Set the button text for a button
	 * 
	 * @param whichButton
	 *            the button to set
	 * @param text
	 *            the text to set
	 */
	public void setButtonText(int whichButton, String text) {
		switch (whichButton) {
		case DialogInterface.BUTTON_POSITIVE:
			mPositiveButtonText = text;
			break;
		case DialogInterface.BUTTON_NEUTRAL:
			mNeutralButtonText = text;
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			mNegativeButtonText = text;
			break;
		}
		// The view update is posted instead of run here so the text views are changed on the
		// thread that created the dialog.
		mUIHandler.post(mUpdateTextResults);
	}

	/**
	 * Set the button text for a button
	 * 
	 * @param whichButton
	 *            the button to set
	 * @param textId
	 *            the text resource to set
	 */
	public void setButtonText(int whichButton, int textId) {
		// The resource text is cast to String, so the result matches the String overload.
		setButtonText(whichButton, (String) mContext.getText(textId));
	}

	/**
	 * Set if the dialog can be cancelled
	 * 
	 * @param flag
	 *            if true, the dialog will be cancellable
	 */
	public void setCancelable(boolean flag) {
		// The flag is also kept in mCancelable because show() applies it again to both
		// cancel-on-back and cancel-on-touch-outside. It defaults to false, so a dialog cannot be
		// cancelled unless this is called with true.
		super.setCanceledOnTouchOutside(flag);
		super.setCancelable(flag);
		mCancelable = flag;
	}

	/**
	 * Set a message to display under the dialog title
	 * 
	 * @param message
	 *            charSequence to set
	 */
	public void setMessage(CharSequence message) {
		mMessageText = message;
		mUIHandler.post(mUpdateTextResults);
	}

	/**
	 * Set a message to display under the dialog title
	 * 
	 * @param messageId
	 *            the message resource to set
	 */
	public void setMessage(int messageId) {
		mMessageText = (String) mContext.getText(messageId);
		mUIHandler.post(mUpdateTextResults);
	}

	/**
	 * Set Message Text Size
	 * 
	 * @param Dip
	 *            the text size
	 */
	public void setMessageSize(int Dip) {
		// The value is used as the TextView text size, which is read as sp; 0 keeps the default.
		mMessageSize = Dip;
	}

	/**
	 * Sets the title to display
	 * 
	 * @param aTitleId
	 *            the title resource to set
	 */
	public void setTitle(int aTitleId) {
		mTitleText = (String) mContext.getText(aTitleId);
		mUIHandler.post(mUpdateTextResults);
	}

	/**
	 * Sets the title to display
	 * 
	 * @param title
	 *            the title to display
	 */
	public void setTitle(String title) {
		mTitleText = title;
		mUIHandler.post(mUpdateTextResults);
	}

	/**
	 * Sets the icon resource
	 * 
	 * @param aImageResource
	 *            the icon resource to set
	 */
	public void setIcon(int aImageResource) {
		mIconResource = aImageResource;
	}

	/**
	 * Sets the image resource
	 * 
	 * @param aIconResource
	 *            the image resource to set
	 */
	public void setImage(int aIconResource) {
		mImageResource = aIconResource;
		// Posted like the text updates. Resource 0 here sets an empty image, unlike show(), which
		// hides the view.
		mUIHandler.post(mUpdateImageResults);
	}

	/**
	 * Sets a content view for the dialog
	 * 
	 * @param aContentView
	 *            View to set
	 */
	public void setView(View aContentView) {
		mContentView = aContentView;
	}

	/**
	 * Returns the content view for the dialog
	 * 
	 * @return View for the dialog.
	 */
	public View getView() {
		return mContentView;
	}

	/**
	 * Sets the max number of progress to show in the progress bar
	 * 
	 * @param max
	 *            the max number
	 */
	public void setMax(int max) {
		// Unlike setProgress, the max is stored whether or not show() has created the progress bar.
		mMax = max;
	}

	/**
	 * Sets the number of progress to show in the progress bar
	 * 
	 * @param progress
	 *            the progress number
	 */
	public void setProgress(int progress) {
		// Progress is only stored once show() has created the bar in progress mode; calls made
		// before that are dropped and getProgress() keeps the old value.
		if (mProgressBar != null) {
			mProgress = progress;
		}
	}

	/**
	 * Returns the max number of progress set for the progress bar
	 * 
	 * @return int the max number of progress
	 */
	public int getMax() {
		return mMax;
	}

	/**
	 * Returns the number of progress set for the progress bar
	 * 
	 * @return int number of progress
	 */
	public int getProgress() {
		return mProgress;
	}

	/**
	 * Set the positive button listener on click
	 * 
	 * @param textId
	 *            the ID of the button text
	 * @param listener
	 *            the listener to set
	 */
	public void setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
		mPositiveButtonText = (String) mContext.getText(textId);
		mPositiveButtonClickListener = listener;
	}

	/**
	 * Set the positive button click listner
	 * 
	 * @param text
	 *            the button text
	 * @param listener
	 *            the listener to set
	 */
	public void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
		mPositiveButtonText = text;
		mPositiveButtonClickListener = listener;
	}

	/**
	 * Set the neutral button click listener
	 * 
	 * @param textId
	 *            the ID of button text
	 * @param listener
	 *            the listener to set
	 */
	public void setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
		mNeutralButtonText = (String) mContext.getText(textId);
		mNeutralButtonClickListener = listener;
	}

	/**
	 * Set the neutral button click listner
	 * 
	 * @param text
	 *            the button text to set
	 * @param listener
	 *            the listener to set
	 */
	public void setNeutralButton(String text, DialogInterface.OnClickListener listener) {
		mNeutralButtonText = text;
		mNeutralButtonClickListener = listener;
	}

	/**
	 * Set the negative button click listener
	 * 
	 * @param resourceId
	 *            the ID of the button text
	 * @param listener
	 *            the listener to set
	 */
	public void setNegativeButton(int resourceId, DialogInterface.OnClickListener listener) {
		mNegativeButtonText = (String) mContext.getText(resourceId);
		mNegativeButtonClickListener = listener;
	}

	/**
	 * Set the negative button click listener
	 * 
	 * @param text
	 *            the button text to set
	 * @param listener
	 *            the listener to set
	 */
	public void setNegativeButton(String text, DialogInterface.OnClickListener listener) {
		mNegativeButtonText = text;
		mNegativeButtonClickListener = listener;
	}

	/**
	 * 
	 * =================================================================== =
	 * 
	 * setSingleChoiceItems METHODS
	 * 
	 * =================================================================== =
	 * 
	 */

	/**
	 * Set the dialog to display as a single choice list
	 * 
	 * @param aChoiceItems
	 *            the dialog items
	 * @param aSelectedItem
	 *            the index of the item to check by default, or -1 if nothing
	 *            should be checked
	 * @param aListener
	 *            the listener to set
	 */
	public void setSingleChoiceItems(String[] aChoiceItems, int aSelectedItem, AdapterView.OnItemClickListener aListener) {

		mChoiceItems = aChoiceItems;

		mListView = new ListView(mContext);
		// A cache colour hint of 0 stops the list from painting a solid colour behind its rows
		// while scrolling.
		mListView.setCacheColorHint(0);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, R.layout.custom_dialog_choice, aChoiceItems);
		mListView.setAdapter(adapter);
		mChoiceItemClickListener = aListener;

		if (aSelectedItem >= 0) {
			final int which = aSelectedItem;
			// Checking the row is posted so it runs after the list has created its rows.
			// getChildAt counts only rows currently on screen.
			mListView.post(new Runnable() {

				@Override
				public void run() {
					CheckedTextView row = (CheckedTextView) mListView.getChildAt(which);
					if (row != null) {
						row.setChecked(true);
					}
				}
			});

		}
		// The list becomes the content view, so show() places it in the content area.
		this.setView(mListView);
	}

	/**
	 * Set the dialog to display items as a list
	 * 
	 * @param aChoiceItems
	 *            the dialog items
	 * @param aSelectedItem
	 *            not used
	 * @param aListener
	 *            the listener to set
	 */
	public void setSingleListItems(String[] aChoiceItems, int aSelectedItem, AdapterView.OnItemClickListener aListener) {

		mChoiceItems = aChoiceItems;

		mListView = new ListView(mContext);
		mListView.setCacheColorHint(0);
		// Unlike setSingleChoiceItems, aSelectedItem is ignored here and no row is checked.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, R.layout.custom_dialog_text, aChoiceItems);

		mListView.setAdapter(adapter);
		mChoiceItemClickListener = aListener;
		this.setView(mListView);
	}

	/**
	 * Dialog timeout method to be called when a timeout occurs
	 * 
	 * 
	 */
	public interface OnTimeOutListener {

		/**
		 * Called when a timeout occurs
		 * 
		 * @param dialog
		 *            the dialog box that timed out
		 */
		abstract void onTimeOut(ESDialog dialog);
	}

	/**
	 * Handler used with dismissing the dialog automatically after a set timeout
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// With no timeout listener the timer still fires but the dialog stays open; the
			// listener runs before dismiss, so it still sees the dialog showing.
			if (mTimeOutListener != null) {
				mTimeOutListener.onTimeOut(ESDialog.this);
				ESDialog.this.dismiss();
			}
		}
	};

	/**
	 * Starts the timeout timer if a timeout is set
	 */
	@Override
	public void onStart() {
		super.onStart();
		// A timeout of 0 means no timer. A positive value is the delay in ms from when the dialog
		// starts.
		if (mTimeOut != 0) {
			mTimer = new Timer();
			TimerTask timerTask = new TimerTask() {
				@Override
				public void run() {
					// The Timer fires on its own background thread, so it only sends a message;
					// dismissing happens in mHandler on the thread that built this dialog.
					Message msg = mHandler.obtainMessage();
					mHandler.sendMessage(msg);
				}
			};
			mTimer.schedule(timerTask, mTimeOut);
		}
	}

	/**
	 * Handler used with change of text on the dialog
	 * 
	 */
	final Handler mUIHandler = new Handler();

	/**
	 * Text runnable use with a handler to update the UI
	 * 
	 */
	final Runnable mUpdateTextResults = new Runnable() {
		public void run() {
			updateTextUI();
		}
	};

	/**
	 * Image runnable use with a handler to update the UI
	 * 
	 */
	final Runnable mUpdateImageResults = new Runnable() {
		public void run() {
			updateImageUI();
		}
	};

	@Override
	protected void onStop() {
		super.onStop();
		// Cancelling on stop keeps a dismissed dialog from getting a late timeout; onStart makes a
		// new Timer on each start.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	/**
	 * Set if the image isAnimation
	 * 
	 * @param aIsAnimation
	 */
	public void setIsAnimation(boolean aIsAnimation) {
		mIsAnimation = aIsAnimation;
		mUIHandler.post(mUpdateImageResults);
	}

	public int getDialogMode() {
		return mDialogMode;
	}

	public void setDialogMode(int aDialogMode) {
		mDialogMode = aDialogMode;
		// Progress mode turns cancelling off through the overridden setCancelable, so show() keeps
		// it off. In other modes, show() replaces the touch-outside setting made here with
		// mCancelable.
		if (mDialogMode == DIALOG_MODE_PROGRESS) {
			this.setCanceledOnTouchOutside(false);
			this.setCancelable(false);
			mProgressView.setVisibility(View.VISIBLE);
		} else {
			this.setCanceledOnTouchOutside(true);
			mProgressView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onBackPressed() {
		// don't allow cancel on the progress mode
		if (mDialogMode != ESDialog.DIALOG_MODE_PROGRESS) {
			super.onBackPressed();
		}
	}

	/**
	 * Update the UI with text changes
	 */
	private void updateTextUI() {
		// All five texts are applied again together. A null value shows as empty text.
		mTitle.setText(mTitleText);
		mMessage.setText(mMessageText);
		mPositiveButton.setText(mPositiveButtonText);
		mNeutralButton.setText(mNeutralButtonText);
		mNegativeButton.setText(mNegativeButtonText);
	}

	private void updateImageUI() {
		mImage.setImageResource(mImageResource);
		// When animation is off, any running rotation is cleared, so the image stops spinning.
		if (mIsAnimation) {
			mImage.setAnimation(animation);
			animation.startNow();
		} else {
			mImage.clearAnimation();
		}
	}

	public Button getButton(int whichButton) {

		switch (whichButton) {
		case DialogInterface.BUTTON_POSITIVE:
			return mPositiveButton;
		case DialogInterface.BUTTON_NEUTRAL:
			return mNeutralButton;
		case DialogInterface.BUTTON_NEGATIVE:
			return mNegativeButton;
		}
		// Any id other than the three dialog button constants returns null.
		return null;
	}

	public void setTimeOut(long timeout, OnTimeOutListener listener) {
		// A zero timeout or a null listener leaves the earlier value in place, so this call cannot
		// clear either one.
		if (timeout != 0) {
			mTimeOut = timeout;
		}
		if (listener != null) {
			mTimeOutListener = listener;
		}
	}

	private class ESProgressBar extends View {

		public ESProgressBar(Context context) {
			super(context);
		}

		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			int right = canvas.getWidth();

			Paint paint = new Paint();

			paint.setColor(Color.rgb(214, 217, 225));
			canvas.drawRect(0, 30, right, 50, paint);

			paint.setColor(Color.rgb(111, 64, 200));
			// The filled bar's width scales with mProgress / mMax, e.g. a 400 px canvas at 25 of
			// 100 fills to x = 100; both bars span y = 30 to 50, below the count text drawn at
			// baseline 22.
			canvas.drawRect(0, 30, (right * mProgress) / mMax, 50, paint);

			paint.setColor(Color.BLACK);
			paint.setTextSize(22.0f);
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			canvas.drawText(mProgress + " / " + mMax, 0, 22, paint);

			// Invalidating at the end of every draw makes the bar redraw continuously, so new
			// mProgress or mMax values appear without anyone invalidating this view.
			invalidate();
		}
	}

	public void enableDialogClose(DialogInterface dialog, boolean enable) {

		try {
			// This writes the private mShowing flag declared in the direct superclass of the
			// dialog's runtime class. If no such field exists there, the exception is printed and
			// nothing changes.
			Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
			field.setAccessible(true);
			field.set(dialog, enable); // true to enable and false to disable
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
