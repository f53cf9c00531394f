/*
 * Launcher screen that passes whatever text is typed into its edit field to the player activity as
 * an intent extra.
 */
package app.talrimex.startmovie;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/** The app's start: takes a stream URL and hands it to Video_Player. */
public class MainActivity extends Activity {

    public static final String EXTRA_MESSAGE = "app.talrimex.startmovie.MESSAGE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    /**
     * The clicked view is ignored; an empty field still starts the player, with an empty string
     * stored under EXTRA_MESSAGE.
     */
    public void sendMessage(View view) {
        EditText editText = findViewById(R.id.editText);
        Intent intent = new Intent(this, Video_Player.class);
        intent.putExtra(EXTRA_MESSAGE, editText.getText().toString());
        startActivity(intent);
    }
}
