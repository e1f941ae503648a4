/*
 * Shows the signup screen with two buttons, each of which opens a URL taken from a fresh Endpoints
 * instance in whatever app handles ACTION_VIEW.
 */
package kenya.deriv.deriv.kenya.mpesa;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    Button signup, affiliateLink;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        signup = findViewById(R.id.signupbtn);
        affiliateLink = findViewById(R.id.affiliateLink);

        signup.setOnClickListener(this);
        affiliateLink.setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {
        // Clicks are matched by view identity against the stored button fields. Each branch calls
        // finish() after launching, so pressing Back from the opened page does not return to this
        // screen.
        if(view == signup){

            Endpoints endpoints = new Endpoints();
            String auth_url = endpoints.d_auth_url;
            Intent authIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(auth_url));
            startActivity(authIntent);
            finish();

        }

        if(view == affiliateLink){

            Endpoints endpoints = new Endpoints();

            Intent authIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(endpoints.agent_affiliate));
            startActivity(authIntent);
            finish();

        }


    }
}
