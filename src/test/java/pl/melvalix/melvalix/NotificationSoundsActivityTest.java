/*
 * Checks the notification sound picker. It offers 15 radio buttons with sound 10 checked when
 * nothing is stored, and plays a preview as soon as a sound is tapped. Save stores the choice and
 * it shows checked on the next open, while cancel closes without storing. A create listener
 * collects every MediaPlayer the screen makes, so the preview can be checked.
 */
package pl.melvalix.melvalix;

import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class NotificationSoundsActivityTest extends HostedCase {

    @Test
    public void chosenSoundIsPreviewedSavedAndCheckedOnReopen() throws Exception {
        final List<ShadowMediaPlayer> played = new ArrayList<>();
        // Registered before the screen starts so any player it creates is counted.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                played.add(shadow);
            }
        });
        NotificationSoundsActivity sounds = start(NotificationSoundsActivity.class, new Intent());
        RadioGroup group = sounds.findViewById(R.id.radioGroupSounds);
        assertEquals(15, group.getChildCount());
        assertEquals(R.id.radioButton10, group.getCheckedRadioButtonId());

        click(sounds, R.id.radioButton3);
        // Exactly one player was created by the tap, and it is playing.
        assertEquals(1, played.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, played.get(0).getState());
        click(sounds, R.id.saveSoundButton);
        assertTrue(sounds.isFinishing());

        NotificationSoundsActivity reopened = start(NotificationSoundsActivity.class, new Intent());
        assertEquals(R.id.radioButton3, ((RadioGroup) reopened.findViewById(R.id.radioGroupSounds)).getCheckedRadioButtonId());
        assertTrue(((RadioButton) reopened.findViewById(R.id.radioButton3)).isChecked());
        click(reopened, R.id.radioButton7);
        click(reopened, R.id.cancelSoundButton);
        assertTrue(reopened.isFinishing());
        // 10 is the same default the screen starts with. Reading 3 shows the tap on sound 7 was
        // not stored.
        assertEquals("Cancel keeps the saved sound", 3, (int) PointsActions.readIntPreferencesByDefault("notificationSoundId", reopened, 10));
    }
}
