/*
 * Registers a new account. It shows a message fetched from a web page, and enables the create
 * button only when both email fields match and contain '@' and '.', and both name fields are
 * non-empty. It then posts the details as JSON and records the service's status in the "Settings"
 * preferences before closing. All network calls run on worker threads, and results go back to
 * views through runOnUiThread.
 */
package com.dravazo.gpstracker.lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class CreateAccount extends Activity implements View.OnClickListener
{
	EditText email;
	EditText email2;
	EditText fName;
	EditText lName;
	Button ok;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature has to come before setContentView for the custom title to apply;
		// the title layout itself can only be set after the content view exists.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.createaccount);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title_2);
		
		TextView myTitleText = findViewById(R.id.tvTitle2);
		if(myTitleText != null)
		{
			myTitleText.setText(getResources().getString(R.string.NewAccount)); 
		}
		Button cancelButton = findViewById(R.id.btnCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View arg0) 
			{
				finish();				
			}
		});
		
		TextView msg1 = findViewById(R.id.tvCreateAccount);
		// getText blocks on network I/O, so it runs off the UI thread, and the text is applied on
		// the UI thread because views may only be touched there; if the fetch fails getText yields
		// "" and the message stays empty.
		new Thread(new Runnable()
		{
			public void run()
			{
				String text = getText("http://www.info-site.example/androidtracker.nsf/registration-" + getResources().getString(R.string.Country));
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						msg1.setText(Html.fromHtml(cleanhtml(text)));
					}
				});
			}
		}).start();
		msg1.setTextColor(Color.WHITE);
		msg1.setGravity(Gravity.CENTER);
		
		email = findViewById(R.id.editTextemail);
		email2 = findViewById(R.id.editTextemail2);
		fName = findViewById(R.id.editTextFirst);
		lName = findViewById(R.id.editTextLast);
		ok = findViewById(R.id.btnCreate);
		// Starts disabled; each of the four LocalTextWatcher instances calls updateButtonState
		// after every edit, so the state always reflects all fields together.
		ok.setEnabled(false);

		email.addTextChangedListener(new LocalTextWatcher());
		email2.addTextChangedListener(new LocalTextWatcher());
		fName.addTextChangedListener(new LocalTextWatcher());
		lName.addTextChangedListener(new LocalTextWatcher());
		
		email.setOnFocusChangeListener(new View.OnFocusChangeListener() 
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus) 
			{
				// Validation fires only when focus leaves the field, not on each keystroke.
				if(!hasFocus)
				{
					if(!hasPeriod(email.getText().toString()) || !hasAt(email.getText().toString()))
					{
						new AlertDialog.Builder(CreateAccount.this).setTitle(getResources().getString(R.string.Error)).setMessage(getResources().getString(R.string.PleaseEnterValidEmail)).setNeutralButton(getResources().getString(R.string.OK), null).show();
					}
				}				
			}
		});
		email2.setOnFocusChangeListener(new View.OnFocusChangeListener() 
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus) 
			{
				if(!hasFocus)
				{
					// The mismatch alert is raised only once the first address passes the '@' and
					// '.' checks, so an invalid first address produces only that field's own
					// alert.
					if(hasPeriod(email.getText().toString()) && hasAt(email.getText().toString()) && !email.getText().toString().equals(email2.getText().toString()))
					{
						new AlertDialog.Builder(CreateAccount.this).setTitle(getResources().getString(R.string.Error)).setMessage(getResources().getString(R.string.EmailAddressDoNotMatch)).setNeutralButton(getResources().getString(R.string.OK), null).show();
					}
				}				
			}
		});
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(email.getWindowToken(), 0);
	}
	private class LocalTextWatcher implements TextWatcher 
	{
		public void afterTextChanged(Editable s) 
		{
			updateButtonState();
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) 
		{
		}
		public void onTextChanged(CharSequence s, int start, int before, int count) 
		{
		}
	}
	void updateButtonState() 
	{
		boolean enabled = email.getText().toString().equals(email2.getText().toString()) && hasPeriod(email.getText().toString()) && hasAt(email.getText().toString()) && checkEditText(fName) && checkEditText(lName);
		ok.setEnabled(enabled);
	}
	private boolean checkEditText(EditText edit) 
	{
		return edit.getText().length() > 0;
	}
	public void btnCreate(View v)
	{		
		new Thread(new Runnable()
		{
			public void run()
			{
				try
			  	{
			  		String response = makeRequest(email.getText().toString(),fName.getText().toString(),lName.getText().toString());
			  		// A missing "status" key makes getString throw, which lands in the catch below
			  		// and shows the error instead of closing.
			  		if (response != null) 
			  		{
			  			JSONObject obj = new JSONObject(response);
			  			SharedPreferences prefs = getSharedPreferences("Settings", MODE_PRIVATE);
			  			SharedPreferences.Editor editor = prefs.edit();
			  			// With isLite unset it defaults to true, so for a db_ver string "X" this
			  			// builds "&X&Lite&", and the Country string is appended directly after it
			  			// in the request below.
			  			String verStr = "&" + getResources().getString(R.string.db_ver);
						if(prefs.getBoolean("isLite", true) == false)
							verStr = verStr + "&Paid&";
						else
							verStr = verStr + "&Lite&";
						
			  			// Any other status sets neither flag, but the editor is still committed
			  			// and the activity still finishes.
			  			if ("Created".equals(obj.getString("status"))) 
			  			{
			  				editor.putBoolean("CreatedSuccessful", true);
				  			// The reply is ignored and getText swallows its own errors, so a
				  			// failure here does not stop the flag from being saved.
				  			getText("http://www.mail-site.example/androidtracker.nsf/email?openagent&" + email.getText().toString() + verStr + getResources().getString(R.string.Country));
			  			} 
			  			else if ("Resend".equals(obj.getString("status"))) 
			  			{
			  				editor.putBoolean("ResendCode", true);	  				
			  			}
			  			// commit writes synchronously, so the flags are stored before finish
			  			// closes the activity.
			  			editor.commit();
			  			finish();
		            }
			  	}
				catch(Exception e)
			  	{
			  		e.printStackTrace();
					// The dialog must be built on the UI thread; the activity stays open so the
					// user can press create again.
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							new AlertDialog.Builder(CreateAccount.this).setTitle(getResources().getString(R.string.Error)).setMessage(e.getMessage()).setNeutralButton(getResources().getString(R.string.OK), null).show();
						}
					});
			  	}
			}
		}).start();
	}
	/**
	 * True if a '.' appears anywhere, e.g. "a.b" gives true, "ab" and the empty string give false;
	 * hasAt below works the same way for '@'.
	 */
	boolean hasPeriod(String email)
	{
		boolean found = false;
		for(int x = 0; x <email.length(); x++)
		{
			if(email.charAt(x) == '.')
				found = true;			
		}
		return found;
	}
	boolean hasAt(String email)
	{
		boolean found = false;
		for(int x = 0; x <email.length(); x++)
		{
			if(email.charAt(x) == '@')
				found = true;			
		}
		return found;
	}

	public void onClick(View arg0) 
	{
		
	}
	/**
	 * Connect and read timeouts are 30 s each. BasicResponseHandler returns the body as a string
	 * and throws for HTTP statuses of 300 or above, so rejected requests reach the caller's catch
	 * block.
	 */
	public static String makeRequest(String email,String firstN,String lastN) throws Exception {
	    HttpParams httpParams = new BasicHttpParams();
	    HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
	    HttpConnectionParams.setSoTimeout(httpParams, 30000);
	    
	    DefaultHttpClient httpclient = new DefaultHttpClient(httpParams);
	    
	    HttpPost httpost = new HttpPost("https://accounts-service.example/accounts");
	    
	    JSONObject holder = new JSONObject();
	    
	    holder.put("email_address", email);
	    holder.put("first_name", firstN);
	    holder.put("last_name", lastN);
	    holder.put("device", "android");
	    
	    StringEntity se = new StringEntity(holder.toString()); 
	    
	    httpost.setEntity(se); 
	    httpost.setHeader("Accept", "application/json");
	    httpost.setHeader("Content-type", "application/json");

	    ResponseHandler<String> responseHandler = new BasicResponseHandler();
	    return httpclient.execute(httpost, responseHandler);
	}
	/**
	 * Uses a default client with no timeouts set here; returns the response body, or "" after any
	 * exception.
	 */
	public String getText(String uri) 
 	{
		HttpClient client = new DefaultHttpClient();
		HttpGet request = new HttpGet(uri);
		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		try 
		{
			return client.execute(request, responseHandler);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			return "";
		}
	}
	/**
	 * Removes each run starting with "<!" up to the next '>', e.g. "<!DOCTYPE html><b>Hi</b>"
	 * becomes "<b>Hi</b>", leaving the other tags for Html.fromHtml.
	 */
	public String cleanhtml(String original)
	{
		return original.replaceAll("<![^>]*>", "");
	}
}
