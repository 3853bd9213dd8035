/*
 * Shows a test screen whose button starts a Facebook login and reports the outcome. Each click
 * builds a FacebookShareNew, attaches a listener for the login result and for the authorization
 * exception callback, then starts the login. The result that comes back to the activity reaches
 * that instance through onActivityResult.
 */
package ait.test;

import ait.com.locationfaker.R;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import org.telmefen.fbtutorial.FacebookShareNew;

public class MainActivity extends Activity{

    FacebookShareNew fbShare;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_test);
        
        Button btnTest = (Button)findViewById(R.id.btnTest);
        
        btnTest.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                // A new instance replaces the old one on every click, so only the latest login
                // gets forwarded results.
                fbShare = new FacebookShareNew(MainActivity.this);
                fbShare.setFacebookEventListener(new FacebookShareNew.FacebookEventListener() {
					
					@Override
					public void onLogin(boolean result) {
                         // Each outcome goes both to standard output and to the Android log under
                         // tag "test".
                         System.out.println("result " + (result?" true ":" false "));
                         Log.d("test", "result " + (result?" true ":" false "));
					}
					
					@Override
					public void onFacebookAuthorizationException() {
                        System.out.println("exp");
                        Log.d("test", "exp");
					}
				});
                fbShare.LoginFacebook(true);
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Only the login request code is forwarded, and only after a click has created fbShare, which
	    // stays null until then.
	    if(requestCode == FacebookShareNew.FACEBOOK_REQUEST_CODE && fbShare != null)
	    fbShare.onActivityResult(requestCode, resultCode, data);
	}
}
