/*
 * Shows a screen of fifteen radio buttons for choosing the notification sound, numbered 0 to 14,
 * and plays each choice as a preview when it is picked. onCreate checks the button for the number
 * saved under "notificationSoundId". Clicks only update selectSound in memory; onSaveButtonClick
 * writes it to the same preference that MyFirebaseMessagingService reads, and Cancel or Up leaves
 * the saved value as it was. Button 0 previews the system default notification sound, and buttons
 * 1–14 play raw resources sound1 to sound14, matching the numbers used by getNotificationSound.
 */
package pl.melvalix.melvalix;

import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;

public class NotificationSoundsActivity extends AppCompatActivity {

    String noticeNotificationSound = "Dźwięk powiadomienia";
    /**
     * The sound number chosen on this screen but not yet saved; onCreate replaces it with the
     * stored value.
     */
    Integer selectSound = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_sounds);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Uses the same key and default (10) as MyFirebaseMessagingService, so a user who never
        // saved a choice sees button 10 checked.
        selectSound = new PointsActions().readIntPreferencesByDefault("notificationSoundId", NotificationSoundsActivity.this, 10);
        RadioButton radioButton0 = (RadioButton) findViewById(R.id.radioButton0);
        RadioButton radioButton1 = (RadioButton) findViewById(R.id.radioButton1);
        RadioButton radioButton2 = (RadioButton) findViewById(R.id.radioButton2);
        RadioButton radioButton3 = (RadioButton) findViewById(R.id.radioButton3);
        RadioButton radioButton4 = (RadioButton) findViewById(R.id.radioButton4);
        RadioButton radioButton5 = (RadioButton) findViewById(R.id.radioButton5);
        RadioButton radioButton6 = (RadioButton) findViewById(R.id.radioButton6);
        RadioButton radioButton7 = (RadioButton) findViewById(R.id.radioButton7);
        RadioButton radioButton8 = (RadioButton) findViewById(R.id.radioButton8);
        RadioButton radioButton9 = (RadioButton) findViewById(R.id.radioButton9);
        RadioButton radioButton10 = (RadioButton) findViewById(R.id.radioButton10);
        RadioButton radioButton11 = (RadioButton) findViewById(R.id.radioButton11);
        RadioButton radioButton12 = (RadioButton) findViewById(R.id.radioButton12);
        RadioButton radioButton13 = (RadioButton) findViewById(R.id.radioButton13);
        RadioButton radioButton14 = (RadioButton) findViewById(R.id.radioButton14);
        // A button's position in this array is the stored sound number. The order must match the
        // mapping in MyFirebaseMessagingService.getNotificationSound.
        RadioButton[] radioButtons = new RadioButton[]{radioButton0, radioButton1, radioButton2, radioButton3, radioButton4, radioButton5, radioButton6, radioButton7, radioButton8, radioButton9, radioButton10, radioButton11, radioButton12, radioButton13, radioButton14};
        // The stored value is used directly as an array index, so it must lie between 0 and 14;
        // any other value would throw ArrayIndexOutOfBoundsException here.
        radioButtons[selectSound].setSelected(true);
        radioButtons[selectSound].setChecked(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow enabled in onCreate behaves like Back, and the item is still passed to the
        // superclass afterwards.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
       }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Leaves without saving, so the preference keeps its previous value and any preview choice is
     * dropped.
     */
    public void onCancelButtonClick(View view) {
        onBackPressed();
    }

    /**
     * Saves the last previewed number, or the value loaded in onCreate if no button was clicked,
     * then closes the screen.
     */
    public void onSaveButtonClick(View view) {
        new PointsActions().saveIntPreferences("notificationSoundId", selectSound, NotificationSoundsActivity.this);
        onBackPressed();
    }

    /**
     * Click handler shared by all fifteen buttons: it picks the case by view id, previews the
     * sound and records its number only when the clicked button is checked.
     */
    public void onRadioButtonGroupClicked(View view) {


        boolean checked = ((RadioButton) view).isChecked();

        switch(view.getId()) {
            // Button 0 plays the system default sound through Ringtone inside a try block, and
            // selectSound is still set to 0 if playback throws.
            case R.id.radioButton0:
                if (checked) {
                    try {
                        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                        r.play();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    selectSound = 0;
                }
                break;
            case R.id.radioButton1:
                if (checked) {
                    // Each click creates a new MediaPlayer for the preview; sound number 1 here
                    // matches customSoundUri1 in the service.
                    MediaPlayer sound1 = MediaPlayer.create(NotificationSoundsActivity.this, R.raw.sound1);
                    sound1.start();
                    selectSound = 1;
                }
                break;
            case R.id.radioButton2:
                if (checked) {
                    MediaPlayer sound2 = MediaPlayer.create(NotificationSoundsActivity.this, R.raw.sound2);
                    sound2.start();
                    selectSound = 2;
                }
                break;
            case R.id.radioButton3:
                if (checked) {
                    MediaPlayer sound3 = MediaPlayer.create(NotificationSoundsActivity.this, R.raw.sound3);
                    sound3.start();
                    selectSound = 3;
                }
                break;
            case R.id.radioButton4:
                if (checked) {
                    MediaPlayer sound4 = MediaPlayer.create(NotificationSoundsActivity.this, R.raw.sound4);
                    sound4.start();
                    selectSound = 4;
                }
                break;
            case R.id.radioButton5:
                if (checked) {
                    MediaPlayer sound5 = MediaPlayer.create(NotificationSoundsActivity.this, R.raw.sound5);
                    sound5.start();
                    selectSound = 5;
                }
                break;
            case R.id.radioButton6:
                if (checked) {
                    MediaPlayer sound6 = MediaPlayer.create(NotificationSoundsActivity.this, R.raw.sound6);
                    sound6.start();
                    selectSound = 6;
                }
                break;
            case R.id.radioButton7:
                if (checked) {
                    MediaPlayer sound7 = MediaPlayer.create(NotificationSoundsActivity.this, R.raw.sound7);
                    sound7.start();
                    selectSound = 7;
                }
                break;
            case R.id.radioButton8:
                if (checked) {
                    MediaPlayer sound8 = MediaPlayer.create(NotificationSoundsActivity.this, R.raw.sound8);
                    sound8.start();
                    selectSound = 8;
                }
                break;
            case R.id.radioButton9:
                if (checked) {
                    MediaPlayer sound9 = MediaPlayer.create(NotificationSoundsActivity.this, R.raw.sound9);
                    sound9.start();
                    selectSound = 9;
                }
                break;
            // Button 10 corresponds to the default number 10 used when nothing has been saved.
            case R.id.radioButton10:
                if (checked) {
                    MediaPlayer sound10 = MediaPlayer.create(NotificationSoundsActivity.this, R.raw.sound10);
                    sound10.start();
                    selectSound = 10;

                }
                break;
            case R.id.radioButton11:
                if (checked) {
                    MediaPlayer sound11 = MediaPlayer.create(NotificationSoundsActivity.this, R.raw.sound11);
                    sound11.start();
                    selectSound = 11;

                }
                break;
            case R.id.radioButton12:
                if (checked) {
                    MediaPlayer sound12 = MediaPlayer.create(NotificationSoundsActivity.this, R.raw.sound12);
                    sound12.start();
                    selectSound = 12;
                }
                break;
            case R.id.radioButton13:
                if (checked) {
                    MediaPlayer sound13 = MediaPlayer.create(NotificationSoundsActivity.this, R.raw.sound13);
                    sound13.start();
                    selectSound = 13;
                }
                break;
            case R.id.radioButton14:
                if (checked) {
                    MediaPlayer sound14 = MediaPlayer.create(NotificationSoundsActivity.this, R.raw.sound14);
                    sound14.start();
                    selectSound = 14;
                }
                break;
            // Clicks from any other view id leave selectSound unchanged.
            default:
                break;
        }
    }
}
