package com.galvedex.magicwhistle;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;

import mehdi.sakout.aboutpage.AboutPage;
import mehdi.sakout.aboutpage.Element;

public class AboutUsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);

        Element aboutElement = new Element();
        aboutElement.setTitle("MAGIC WHISTLE");


        View aboutPage = new AboutPage(this)
                .isRTL(false)
                .setImage(R.drawable.about_us_cover)
                .setDescription("This App Helps you to Find your Phone by Whistling, As this App ads up another Feature of Locking your Phone on Whistling, When your Phone screen is on it will lock your Phone and When your screen is off, it will Ring.")
                .addItem(aboutElement)
                .addItem(new Element("Version 1.5", R.drawable.ic_android_black_24dp))
                .addGroup("Connect with us")
                .addEmail("example-dev@mail.example")
                .addWebsite("https://www.linkedin.com/in/example-dev","LinkedIn")
                .addGitHub("example-dev")
                .addWebsite("https://example-dev.example/")
                .addInstagram("example_dev")
                .addItem(createCopyRight())
                .create();
        // The generated view becomes the whole content, so nothing from activity_about_us stays on
        // screen.
        setContentView(aboutPage);

    }

    private Element createCopyRight(){

        Element copyRightElement = new Element();
        // The year comes from the device clock when the page is built and fills the %d
        // placeholder. The final local is also captured by the click listener below.
        final String copRightString = String.format("Copyright %d by Example Dev", Calendar.getInstance().get(Calendar.YEAR));

        copyRightElement.setTitle(copRightString);
        copyRightElement.setIconDrawable(R.drawable.ic_copyright_black_24dp);
        copyRightElement.setGravity(Gravity.CENTER);

        copyRightElement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(AboutUsActivity.this,copRightString,Toast.LENGTH_SHORT).show();

            }
        });
        return copyRightElement;
    }
}
