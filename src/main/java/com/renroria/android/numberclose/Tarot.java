/*
 * Builds a fortune screen from the Name extra, with one button per character for up to nine
 * characters, three to a row. Buttons accept a tap only once a 3.5 s timer has passed. A tap spins
 * the button and, if photos are enabled, briefly shows the photo decoded from the PhotoFileName
 * extra together with the name and a caption. A fortune card dialog follows. The ready flag is
 * shared by the timer, the tap listener and the delayed runnables, so only one tap sequence runs
 * at a time. The first card uses dialog id 1 and every later one uses id 2. Each card button may
 * vibrate and show a toast, then opens the new-contact screen with the name filled in.
 */
package com.renroria.android.numberclose;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Tarot extends Activity {
   
	int nameLength;
	/**
	 * Gate for taps: false until 3.5 s after onCreate, and from each accepted tap until its dialog
	 * has been shown.
	 */
	boolean ready;
    String name;
    ViewGroup frameLayout;
	/**
	 * Stays null when photos are disabled or the file could not be decoded.
	 */
	Bitmap photo;
	String photoFileName;
	TextView nameView;
	ImageView photoView;
	TextView prettyView;
	/**
	 * Id passed to showDialog: 1 for the first fortune, then set to 2 so every later tap shows the
	 * second card.
	 */
	private int nextDialogId = 1;

    // Whether the character lies in the CJK Unified Ideographs block
    protected Boolean isCjkCharacter(char curr) {
        // Checks a single UTF-16 char, so ideographs outside the basic plane, which need two
        // chars, are never matched.
        if (curr >= 0x4E00 && curr <= 0x9FFF) {
            return true;
        } else {
            return false;
        }
    } 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		 
		super.onCreate(savedInstanceState);
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
		setContentView(R.layout.tarot);

		//Fetch arguments from Intent
		Bundle extras = getIntent().getExtras();
		// The Intent must carry a non-empty Name extra, since substring(0, 1) is taken from it
		// below.
		name = extras.getString("Name");
		nameLength = name.length();
		ready = false;
		
		// Before we continue, maybe set a different font 
		TextView textView = (TextView) findViewById(R.id.FortuneText);
		// hello_font names a font file in the assets, or the literal DEFAULT to keep the system
		// font; the same check recurs for the name, caption and card views.
		if (!getString(R.string.hello_font).equals("DEFAULT")) {
		    Typeface tf = Typeface.createFromAsset(getAssets(), getString(R.string.hello_font));
		    textView.setTypeface(tf);
		}
		
		// Only the first character is capitalised and hello2 is appended, e.g. "ana" becomes "Ana"
		// followed by that string.
		textView.setText(name.substring(0, 1).toUpperCase()+name.substring(1) + getString(R.string.hello2));
		TableRow tableRow1 = (TableRow) findViewById(R.id.tableRow1);
		TableRow tableRow2 = (TableRow) findViewById(R.id.tableRow2);
		TableRow tableRow3 = (TableRow) findViewById(R.id.tableRow3);
		
		// Hard-coded typefaces for the letter buttons
		Typeface letterTypeface = Typeface.createFromAsset(getAssets(), "Acorn_Initials.ttf");
		Typeface cjkTypeface = Typeface.createFromAsset(getAssets(), "wthc06.ttf");
		
		// Device independent scaling
	    Resources r = getResources();
        // Sizes in dp are converted to pixels for the screen density and truncated, e.g. at
        // density 2.0 a button is 140 by 180 px with 12 px margins.
        int buttonWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70,r.getDisplayMetrics());
        int buttonHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90,r.getDisplayMetrics());
        int buttonMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,r.getDisplayMetrics());
		
    	SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);	
		// photo_enabled counts as true when it was never saved.
		if ((mySharedPreferences.getBoolean("photo_enabled", true))){
		    photoFileName = extras.getString("PhotoFileName");
	    	BitmapFactory.Options bmOptions = new BitmapFactory.Options();

	    	// A sample size of 2 decodes at half the width and height, e.g. a 3264x2448 file
	    	// becomes 1632x1224, a quarter of the pixels.
	    	bmOptions.inSampleSize = 2;
	    	Bitmap bm = BitmapFactory.decodeFile(photoFileName, bmOptions);
	    	// No photo when none was taken or it could not be read
	    	if (bm != null){
		    	int width = bm.getWidth();
		    	int height = bm.getHeight();

		    	// Landscape photos are rotated to portrait
		    	if (width > height){
		    		Matrix matrix = new Matrix();
		    		// A 270 degree turn is a quarter turn counterclockwise, so 1632x1224 becomes
		    		// 1224x1632.
		    		matrix.postRotate(270);
		    		photo = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
		    	}
		    	else{
		    		photo = bm; 
		    	}
	    	}
		}
		
		// A flag for the button onclick
        Handler handler = new Handler();
        // Taps are accepted from 3.5 s, while the buttons are still fading in between 2 s and 4.5
        // s.
        handler.postDelayed(new Runnable() {
        	public void run() {
        		ready = true;
        	}
        }, 3500);
        
		// Characters past the ninth get no button. i starts at 1 to match the row cases below,
		// e.g. a five-letter name puts three buttons in row 1 and two in row 2.
		for (int i=1; i<=Math.min(nameLength, 9); i++){
			
			Button currentButton = new Button(this);
			TableRow.LayoutParams tableRowParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			tableRowParams.setMargins(buttonMargin, buttonMargin, buttonMargin, buttonMargin);
			tableRowParams.width = buttonWidth;
			tableRowParams.height = buttonHeight;
		
			// Letters use Acorn Initials, CJK characters the other typeface
			char currentChar = Character.toUpperCase(name.charAt(i-1));
			// Characters that are neither cased letters nor in the CJK range, such as digits or
			// spaces, keep the default typeface.
			if (Character.isUpperCase(currentChar)){
			    currentButton.setTypeface(letterTypeface);
			} else if (isCjkCharacter(currentChar)) {
			    currentButton.setTypeface(cjkTypeface);
			}
			 
			// Set text in button
			currentButton.setText(name.substring(i - 1, i).toUpperCase());
			currentButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 50);
			currentButton.setGravity(Gravity.CENTER);
			currentButton.setHapticFeedbackEnabled(true);

			currentButton.setBackgroundResource(R.drawable.button);
		
			// Fade the button in
	        AlphaAnimation an = new AlphaAnimation(0, 1);
	        // The fade waits 2 s and then lasts 2.5 s, ending at 4.5 s.
	        an.setStartOffset(2000);
	        an.setDuration(2500);
	        currentButton.startAnimation(an);
			
			// Define a function on click
			currentButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {

					if (ready){
						// Cleared at once, so taps on any button are ignored until a delayed
						// runnable sets it again.
						ready = false;
						v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
						// Within this set the button fades to 20% from 0.5 s to 3 s. A half turn
						// runs over the first second, and seven full turns run from 0.5 s to 3.5
						// s. Both rotations pivot on the button's centre and combine while they
						// overlap.
						AnimationSet anim = new AnimationSet(true);
				        AlphaAnimation animA = new AlphaAnimation(1,0.2f);
				        animA.setStartOffset(500);
				        animA.setDuration(2500);
				        anim.addAnimation(animA);
				        
				        RotateAnimation rotate1 = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 0.5f,
				            Animation.RELATIVE_TO_SELF, 0.5f);
				        rotate1.setDuration(1000);

				        anim.addAnimation(rotate1);
				       
				        RotateAnimation rotate2 = new RotateAnimation(0, -360*7, Animation.RELATIVE_TO_SELF, 0.5f,
				            Animation.RELATIVE_TO_SELF, 0.5f);
				        rotate2.setStartOffset(500);
				        rotate2.setDuration(3000);
				        
				        anim.addAnimation(rotate2);
				        v.startAnimation(anim);
				        
				        SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(Tarot.this);	
				    	// The photo branch shows the name and photo before the dialog; the other
				    	// branch only waits 2.5 s.
				    	if ((mySharedPreferences.getBoolean("photo_enabled", true))){

	                        // Now change frame layout
	                        frameLayout = (ViewGroup) findViewById(R.id.frameLayout);
	                        photoView = new ImageView(Tarot.this);

	                        photoView.setImageBitmap(photo);
	                        
	                        // Set layout params
	                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(frameLayout.getLayoutParams());
	                        params.setMargins(50, 50, 50, 50);
	                        photoView.setLayoutParams(params);
	                        
	                        nameView = new TextView(Tarot.this);
	                        nameView.setBackgroundColor(getResources().getColor(R.color.Black));
	                        nameView.setText(name.substring(0, 1).toUpperCase()+name.substring(1)+"...");
	                        nameView.setTextColor(getResources().getColor(R.color.AntiqueWhite2));
	                        nameView.setGravity(Gravity.CENTER_HORIZONTAL);
	                        
	                        prettyView=new TextView(Tarot.this);
	                        prettyView.setText(getResources().getString(R.string.pretty));
	                        prettyView.setTextColor(getResources().getColor(R.color.AntiqueWhite2));
	                        prettyView.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
	                        
	                        // Before setting text size, setTypeface
	                        if (!getString(R.string.hello_font).equals("DEFAULT")) {
	                            Typeface tf = Typeface.createFromAsset(getAssets(), getString(R.string.hello_font));
	                            nameView.setTypeface(tf);
	                        }
	                        nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 50);
	                        
	                        if (!getString(R.string.hello_font).equals("DEFAULT")) {
	                            Typeface tf = Typeface.createFromAsset(getAssets(), getString(R.string.hello_font));
	                            prettyView.setTypeface(tf);
	                        }
	                        prettyView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
	                        
	                        // Now add
	                        Handler handler = new Handler();
	                        handler.postDelayed(new Runnable() {
	                            public void run() {
	                            	frameLayout.addView(nameView);
	                                frameLayout.addView(prettyView);
	                            	
                                    AlphaAnimation an2 = new AlphaAnimation(0, 1);
                                    an2.setDuration(2500);
                                    prettyView.startAnimation(an2);	
	                            }
	                        }, 2500);       

	                        handler.postDelayed(new Runnable() {
	                            public void run() {
	                            	frameLayout.addView(photoView);
                                  
                                    // The photo fades from 5% to 65% opacity over 4.5 s, so the
                                    // name and caption underneath stay visible through it.
                                    AlphaAnimation an2 = new AlphaAnimation(0.05f, 0.65f);
                                    an2.setDuration(4500);
                                    photoView.startAnimation(an2);
	                            }
	                        }, 2500);        
	                        
	                        handler.postDelayed(new Runnable() {
	                            public void run() {
	                            	// the user has left the screen
	                            	if (isFinishing()) return;
	                            	frameLayout.removeView(photoView);
	                            	frameLayout.removeView(nameView);
	                            	frameLayout.removeView(prettyView);

	                            	// With the activity's managed dialogs, onCreateDialog runs
	                            	// only the first time an id is shown and the dialog is reused
	                            	// afterwards, so the greeting and fortune text are fixed at
	                            	// that first display.
	                            	showDialog(nextDialogId);
	        	        			
	        	        			// Set the next dialog
	        	        			nextDialogId=2;	
	        	        			
	                            	ready = true;
	                            }
	                        }, 7000);
				    	}
				    	else{
	                        Handler handler = new Handler();
	                        // Without a photo the dialog appears at 2.5 s, while the button's spin
	                        // continues until 3.5 s.
	                        handler.postDelayed(new Runnable() {
	                            public void run() {
	                            	if (isFinishing()) return;
	                            	showDialog(nextDialogId);
	        	        			// Set the next dialog
	        	        			nextDialogId=2;	
	        	        			ready = true;
	                            }
	                        }, 2500);
				    	}
					}
				}
			});
            // Place the button in its row
			switch (i) {
				// Each button goes to the row for its position: 1 to 3 in the first row, 4 to 6 in
				// the second, 7 to 9 in the third.
				case 7:
				case 8:
				case 9:
					tableRow3.addView(currentButton,tableRowParams);
					break;
				case 4:
				case 5:
				case 6:
					tableRow2.addView(currentButton,tableRowParams);
					break;
				case 1:
				case 2:
				case 3:
					tableRow1.addView(currentButton,tableRowParams);
					break;
			}
		}
	}
	   
	@Override
	protected Dialog onCreateDialog(int id) {
		
		String greeting;
		Date now = new Date();
		// Hours use the device's local time: 4 to 11 pick the morning text, 12 to 17 the afternoon
		// text, and all others the night text, e.g. 3 gives night and 4 gives morning.
		int hours = now.getHours();
		if (hours >= 4 && hours < 12) {
			greeting = getString(R.string.morning);
		} else if (hours >= 12 && hours < 18) {
			greeting = getString(R.string.afternoon);
		} else {
			greeting = getString(R.string.night);
		}
		
		// create all dialog instances right here
	    // Device independent scaling
	    Resources r = getResources();
	    // The card is 400 by 300 dp, with 30 dp padding on the left, top and bottom and 20 dp on
	    // the right.
	    int cardWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 400,r.getDisplayMetrics());
	    int cardHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300,r.getDisplayMetrics());
	    int cardPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,r.getDisplayMetrics());
	    TextView view = new TextView(Tarot.this);
		view.setBackgroundResource(R.drawable.card1);
		view.setPadding(cardPadding * 3, cardPadding * 3, cardPadding * 2, cardPadding * 3);
		view.setWidth(cardWidth);
		view.setHeight(cardHeight);
		view.setTextColor(getResources().getColor(R.color.Black));
		// getDimension already returns pixels for the current density, so the size is applied as
		// pixels to avoid scaling it twice.
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.card_font_size));
	    
	    // Set font for card 
		if (!getString(R.string.hello_font).equals("DEFAULT")) {
		    Typeface tf = Typeface.createFromAsset(getAssets(), getString(R.string.hello_font));
		    view.setTypeface(tf);
		}
		
		SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// For an id other than 1 or 2 no case matches, and null is returned.
		AlertDialog alert = null;
		
		switch (id) {        

	        case 1:
	        	
	        	
	        	// Overwrite fortune
	        	if (mySharedPreferences.getBoolean("use_default_fortune", true)) {
	        		// The time-of-day greeting is placed before hello3 on the first card only.
	        		view.setText(greeting+getString(R.string.hello3));
	        	}
	        	else{
	        		view.setText(mySharedPreferences.getString("personal_fortune", ""));   	        		
	        	}
	
				alert = new AlertDialog.Builder(this)
				.setView(view)
				.setPositiveButton(getString(R.string.yesIdo), new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int which) {

			        	SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(Tarot.this);
						
			        	// vibration_enabled counts as true when unset; the vibration lasts 800 ms.
			        	if ((mySharedPreferences.getBoolean("vibration_enabled", true))){
				            // Vibrate for 800 milliseconds
			        		Vibrator v = (Vibrator) Tarot.this.getSystemService(Context.VIBRATOR_SERVICE);
			        		v.vibrate(800);
			        	}

			        	// Show a toast
			        	if (mySharedPreferences.getBoolean("use_default_fortune", true)) {
							String mensaje=getString(R.string.toast_yes);			
							Toast toast = Toast.makeText(Tarot.this, mensaje, Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
			        	}
						Intent contactsIntent; 
			        	// ACTION_INSERT on the Contacts URI opens the new-contact screen with the
			        	// capitalised name filled in, whichever button was pressed.
			        	contactsIntent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
			        	contactsIntent.putExtra(  
			        		    android.provider.ContactsContract.Intents.Insert.NAME,  
			        		    name.substring(0, 1).toUpperCase()+name.substring(1)
			        		    );
						startActivity(contactsIntent);
					}
		        }) 
				.setNegativeButton(getString(R.string.noIdont), new DialogInterface.OnClickListener() {
					// Identical to the positive button except for the toast text, so both answers
					// end on the contacts screen.
					public void onClick(
							DialogInterface dialog,
							int which) {

			        	SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(Tarot.this);
						
			        	if ((mySharedPreferences.getBoolean("vibration_enabled", true))){
				            // Vibrate for 800 milliseconds
			        		Vibrator v = (Vibrator) Tarot.this.getSystemService(Context.VIBRATOR_SERVICE);
			        		v.vibrate(800);
			        	}
				
			        	// Show a toast
			        	if (mySharedPreferences.getBoolean("use_default_fortune", true)) {
							String mensaje=getString(R.string.toast_no);
							Toast toast = Toast.makeText(Tarot.this, mensaje, Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
			        	}						
						
						Intent contactsIntent; 
			        	contactsIntent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
			        	contactsIntent.putExtra(  
			        		    android.provider.ContactsContract.Intents.Insert.NAME,  
			        		    name.substring(0, 1).toUpperCase()+name.substring(1)
			        		    );
						startActivity(contactsIntent);
					}					
				}).create(); 				
				break;
		        
			case 2:
				
	        	// Overwrite fortune
	        	if (mySharedPreferences.getBoolean("use_default_fortune", true)) {
	        		// The second card shows hello4 with no time-of-day greeting.
	        		view.setText(getString(R.string.hello4));
	        	}
	        	else{
	        		view.setText(mySharedPreferences.getString("personal_fortune", ""));   	        		
	        	}
	        	
				alert = new AlertDialog.Builder(this)
				.setView(view)
				.setPositiveButton(getString(R.string.yesIdo2), new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int which) {

			        	SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(Tarot.this);
						
			        	if ((mySharedPreferences.getBoolean("vibration_enabled", true))){
				            // Vibrate for 800 milliseconds
			        		Vibrator v = (Vibrator) Tarot.this.getSystemService(Context.VIBRATOR_SERVICE);
			        		v.vibrate(800);
			        	}
				
			        	// Show a toast
			        	if (mySharedPreferences.getBoolean("use_default_fortune", true)) {
							String mensaje=getString(R.string.toast_yes2);
							Toast toast = Toast.makeText(Tarot.this, mensaje, Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
			        	}
						
						Intent contactsIntent; 
			        	contactsIntent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
			        	contactsIntent.putExtra(  
			        		    android.provider.ContactsContract.Intents.Insert.NAME,  
			        		    name.substring(0, 1).toUpperCase()+name.substring(1)
			        		    );
						startActivity(contactsIntent);
					}
		        }) 
				.setNegativeButton(getString(R.string.noIdont2), new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int which) {
						
			        	SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(Tarot.this);
						
			        	if ((mySharedPreferences.getBoolean("vibration_enabled", true))){
				            // Vibrate for 800 milliseconds
			        		Vibrator v = (Vibrator) Tarot.this.getSystemService(Context.VIBRATOR_SERVICE);
			        		v.vibrate(800);
			        	}
				
			        	// Show a toast
			        	if (mySharedPreferences.getBoolean("use_default_fortune", true)) {			
							String mensaje=getString(R.string.toast_no2);
							Toast toast = Toast.makeText(Tarot.this, mensaje, Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
			        	}
						
						Intent contactsIntent; 
			        	contactsIntent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
			        	contactsIntent.putExtra(  
			        		    android.provider.ContactsContract.Intents.Insert.NAME,  
			        		    name.substring(0, 1).toUpperCase()+name.substring(1)
			        		    );
						startActivity(contactsIntent);
					}					
				}).create(); 
				break;
			}

		// Carries the dialog built for id 1 or 2, or null for any other id.
		return alert;
    }
}
