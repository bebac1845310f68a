/*
 * Registers an app install and a boot-up event with a remote tracking server over HTTPS, driven by
 * a chain of runnables on a background HandlerThread. VisualTAPInit sets up that thread on the UI
 * thread and calls VisualTAPInit2, which hashes the device's Android ID with SHA-512 and asks
 * getServerURL.php which base URL to use, following a redirect with a fallback if the answer
 * differs. Once the URL is settled, trackInstall posts the install unless preferences show it was
 * already done, then logOntoNetwork posts the boot log. Each caught failure clears the logging
 * flag and restarts the sequence from VisualTAPInit2 after 500 ms. Progress is shared through
 * static volatile fields mirrored into SharedPreferences named after the package, and the static
 * getters expose those flags to the host.
 */
package com.GALRIRO.VisualTAPSDK;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

public class VisualTAPActivity extends Activity
{
	/**
	 * Set by VisualTAPInit on the UI thread; a non-null value is what stops later VisualTAPInit
	 * calls from starting a second network thread.
	 */
	public static VisualTAPActivity activity;
	/**
	 * The host Activity supplies the content resolver, package name and SharedPreferences used by
	 * every step, so it must be set before any runnable runs, which VisualTAPInit ensures.
	 */
	public static Activity myMainActivity;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Holds the previous server URL once readURL follows a redirect and stays null until then;
	 * VisualTAPInit2 uses its null-ness to choose between retrying and falling back.
	 */
	private static String myFallbackURL;
	// The requests and their retries run on this thread, not on the UI thread.
	private static Handler networkHandler;
	
	// Global Variables:
	private static volatile boolean isLogging = false;
	/**
	 * isLogged and isInstalled hold 0 or 1, copied from the preferences keys GALRIRO_logged and
	 * GALRIRO_isInstalled; the getters map 1 to true.
	 */
	private static volatile int isLogged = 0;
	private static volatile int isInstalled = 0;
	private static volatile boolean urlFound = false;
	
	private static String versionNo = "1.0";
	
	private static String myProductID = "123456";
	/**
	 * Request paths are appended directly to this base, so it must end with a slash; it is
	 * replaced by a stored GALRIRO_serverURL at init and by redirects.
	 */
	private static String myServerURL = "https://dashboard.tracker.example/sdk_backend/";
	
	/**
	 * Placeholder until VisualTAPInit2 reads the Android ID; myUserID then becomes the hex SHA-512
	 * of that ID.
	 */
	private static String myUserID = "NULL";
	private static String myAndroidID = "NULL";	
	
	/**
	 * Entry point. The Activity supplies preferences and the UI thread; the requests run on a
	 * background thread. newProductID is sent as appID on install and as productID on boot logging.
	 */
	public static void VisualTAPInit(Activity mainActivity, String newProductID)
	{
		myMainActivity = mainActivity;
		// Running on the UI thread serialises the activity null check and thread creation, so two
		// calls cannot both see activity as null.
		myMainActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (activity == null)
				{
					activity = new VisualTAPActivity();
					HandlerThread networkThread = new HandlerThread("VisualTAP");
					networkThread.start();
					networkHandler = new Handler(networkThread.getLooper());
					// A server URL saved in an earlier run is kept, so the next getServerURL
					// request goes to it; the logging, logged and urlfound flags are reset to 0.
					SharedPreferences mySettings = VisualTAPActivity.myMainActivity.getSharedPreferences(VisualTAPActivity.myMainActivity.getPackageName(), MODE_PRIVATE);
					if (mySettings.contains("GALRIRO_serverURL"))
					{
						myServerURL = mySettings.getString("GALRIRO_serverURL", myServerURL);
					}
					SharedPreferences.Editor editor = mySettings.edit();
					editor.putInt("GALRIRO_logging", 0);
					editor.putInt("GALRIRO_logged", 0);
					editor.putInt("GALRIRO_urlfound", 0);
					editor.commit();
					activity.VisualTAPInit2(newProductID);
				}
			}
		});		
	}
	
	/**
	 * Polled by the host to check progress; the flags are volatile, so values written on the
	 * network thread are visible on the caller's thread.
	 */
	static public boolean isInstalled()
	{
		boolean isIns = false;
		
		if (isInstalled == 1)
		{
			isIns = true;
		}
		
		return isIns;
	}

	static public boolean isLogged()
	{		
		boolean isLog = false;
		
		if (isLogged == 1)
		{
			isLog = true;
		}
		
		return isLog;
	}
	
	static public boolean isLogging()
	{
		return isLogging;
	}
	
	static public boolean urlFound()
	{
		return urlFound;
	}
	
	/**
	 * Also the retry entry point: each failure path posts back here after 500 ms, restarting with
	 * the server URL lookup and rehashing the Android ID.
	 */
	private void VisualTAPInit2(String newProductID)
	{
		myProductID = newProductID;
		networkHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Both fields read the same ANDROID_ID; only myUserID is hashed below, while
					// myAndroidID is stored unhashed in preferences.
					myUserID = Settings.Secure.getString(myMainActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
					
					myAndroidID = Settings.Secure.getString(myMainActivity.getContentResolver(), Settings.Secure.ANDROID_ID);	
					
					MessageDigest cript = MessageDigest.getInstance("SHA-512");
					
					cript.reset();
					
					cript.update(myUserID.getBytes("utf8"));
					
					// Signum 1 keeps the digest positive, and toString(16) drops leading zeros, so
					// the hex string is at most 128 characters; a digest starting with byte 0x0A
					// gives a string starting with "a".
					myUserID = new BigInteger(1, cript.digest()).toString(16);

					SharedPreferences mySettings = VisualTAPActivity.myMainActivity.getSharedPreferences(myMainActivity.getPackageName(), MODE_PRIVATE);
					SharedPreferences.Editor editor = mySettings.edit();
					editor.putString("GALRIRO_userID", myUserID);
					editor.putString("GALRIRO_android_id", myAndroidID);
					editor.putInt("GALRIRO_logging", 1);
					editor.putInt("GALRIRO_logged", 0);
					editor.putInt("GALRIRO_urlfound", 0);
					editor.commit();
					isLogging = true;
					
					// Network calls below run on networkHandler's thread
					StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
					StrictMode.setThreadPolicy(policy);
										
					URL url = new URL(myServerURL + "getServerURL.php");
					
					HttpsURLConnection httpcon = (HttpsURLConnection) url.openConnection();
					
					// Stays -1 when getResponseCode throws after a redirect, which sends control
					// to the fallback branch below.
					int responseCode = -1;
					try
					{
						responseCode = httpcon.getResponseCode();
					}
					catch (IOException e)
					{
						// After a redirect, a server that can't be reached falls back like one that
						// answers with anything but 200.
						if (myFallbackURL == null)
						{
							throw e;
						}
					}
					
					if (responseCode == 200)
					{
						InputStream in = httpcon.getInputStream();
						
						// readURL decides the next step itself, posting either trackInstall or a
						// new VisualTAPInit2 run.
						readURL(in);
					}
					else
					{
						// This is only non-null after readURL redirected once. Before that, a
						// non-200 answer is a failure like any other and is retried below.
						if (myFallbackURL != null)
						{
							myServerURL = myFallbackURL;
							urlFound = true;
							editor.putString("GALRIRO_serverURL", myServerURL);
							editor.putInt("GALRIRO_urlfound", 1);
							editor.commit();
							Handler handler = new Handler();
							handler.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									// The 1 ms post lets the current runnable finish before
									// trackInstall queues its own. This Handler is created on
									// networkHandler's thread, so it uses that looper.
									VisualTAPActivity.this.trackInstall();
								}
							}, 1L);
						}
						else
						{
							throw new IOException("getServerURL.php answered " + responseCode);
						}
					}
				}
				catch (Exception e)
				{
					// Reached on any failure above, including a connection error from
					// getResponseCode before any redirect.
					isLogging = false;
					SharedPreferences mySettings = VisualTAPActivity.myMainActivity.getSharedPreferences(myMainActivity.getPackageName(), MODE_PRIVATE);
					SharedPreferences.Editor editor = mySettings.edit();
					editor.putInt("GALRIRO_logging", 0);
					editor.commit();
				            				
					// Created on the network thread, so the retry runs on that looper 500 ms later
					// and repeats the whole sequence from the Android ID.
					Handler handler = new Handler();
				    handler.postDelayed(new Runnable()
				   	{
				   		@Override
				    	public void run()
				    	{
				    		VisualTAPActivity.this.VisualTAPInit2(myProductID);
				    	}
				   	}, 500L);
				}
			}
		});
	}
	
	// The server answers with the URL to use; a different one means retrying against it
	private void readURL(InputStream in)
	{
		// Only the first line of the response is read; an empty body yields a null line and posts
		// no further step.
		BufferedReader reader = null;
		
		SharedPreferences mySettings = VisualTAPActivity.myMainActivity.getSharedPreferences(myMainActivity.getPackageName(), MODE_PRIVATE);
		SharedPreferences.Editor editor = mySettings.edit();
		
		try
		{
			reader = new BufferedReader(new InputStreamReader(in));
			
			String str = reader.readLine();
			
			if (str != null)
			{
				// An answer equal to the current URL confirms it: urlFound is set, the URL is
				// persisted and trackInstall is posted after 1 ms.
				if (myServerURL.compareTo(str) == 0)
				{
					myServerURL = str;
					
					urlFound = true;
			        editor.putString("GALRIRO_serverURL", myServerURL);
			        editor.putInt("GALRIRO_urlfound", 1);
			        editor.commit();
					
					Handler handler = new Handler();
				    handler.postDelayed(new Runnable()
				   	{
				   		@Override
				    	public void run()
				    	{
				    		VisualTAPActivity.this.trackInstall();
				    	}
				   	}, 1L);					
				}
				else
				{
					editor.putInt("GALRIRO_logging", 0);
					editor.commit();				     
					// The current URL is kept as the fallback. If the redirected server's
					// getServerURL.php then can't be reached or answers with anything but 200, the
					// else branch in VisualTAPInit2 switches back to this URL.
					myFallbackURL = myServerURL;
					// For example, current URL A and answer B make the fallback A and the base B,
					// so the next VisualTAPInit2 run requests getServerURL.php on B.
					myServerURL = str;
					isLogging = false;
								
					Handler handler = new Handler();
				    handler.postDelayed(new Runnable()
				   	{
				   		@Override
				    	public void run()
				    	{
				    		VisualTAPActivity.this.VisualTAPInit2(myProductID);
				    	}
				   	}, 500L);
				}
			}
		}
		catch (IOException e)
		{
			// A read error restarts the whole sequence after 500 ms, like the failure branch in
			// VisualTAPInit2.
			isLogging = false;
			editor.putInt("GALRIRO_logging", 0);
			editor.commit();				     
						
			Handler handler = new Handler();
		    handler.postDelayed(new Runnable()
		   	{
		   		@Override
		    	public void run()
		    	{
		    		VisualTAPActivity.this.VisualTAPInit2(myProductID);
		    	}
		   	}, 500L);
		}
		finally
		{
			if (reader != null)
			{
				try
				{
					// Because this runs in finally, a close error after a successful read posts a
					// VisualTAPInit2 retry in addition to the step already posted above.
					reader.close();
				}
				catch (IOException e)
				{
					isLogging = false;
					editor.putInt("GALRIRO_logging", 0);
					editor.commit();				     				
									
					Handler handler = new Handler();
				    handler.postDelayed(new Runnable()
				   	{
				   		@Override
				    	public void run()
				    	{
				    		VisualTAPActivity.this.VisualTAPInit2(myProductID);
				    	}
				   	}, 500L);
				}
			}
		}
	}
	
	/**
	 * The GALRIRO_isInstalled preference is set to 1 only after the server answers SUCCESS_IS_YES,
	 * and once set it makes later runs skip the request and go straight to logOntoNetwork.
	 */
	private void trackInstall()
	{
		networkHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				isLogging = true;
				SharedPreferences mySettings = VisualTAPActivity.myMainActivity.getSharedPreferences(myMainActivity.getPackageName(), MODE_PRIVATE);
				SharedPreferences.Editor editor = mySettings.edit();
				editor.putInt("GALRIRO_logging", 1);
				editor.commit();
				isInstalled = mySettings.getInt("GALRIRO_isInstalled", 0);
				
				if (isInstalled == 0)
				{
					try
					{
						// Encoding leaves this name unchanged, since URLEncoder keeps letters and
						// dots as they are.
						URL url = new URL(myServerURL + URLEncoder.encode("adTracking.php", "UTF-8"));
						
						// Form body: each value is URL-encoded as UTF-8 and the pairs are joined
						// with ampersands, matching the Content-Type set below.
						String myData = "myCommand=" + URLEncoder.encode("trackInstall", "UTF-8");
						myData += "&userID=" + URLEncoder.encode(myUserID, "UTF-8");
						myData += "&versionNo=" + URLEncoder.encode(versionNo, "UTF-8");
						myData += "&appID=" + URLEncoder.encode(myProductID, "UTF-8");
						myData += "&sdk_platform=" + URLEncoder.encode("android", "UTF-8");
						
						HttpsURLConnection httpcon = (HttpsURLConnection) url.openConnection();
						
						httpcon.setDoOutput(true);
						httpcon.setRequestMethod("POST");
						// The fixed length counts bytes in the platform default charset, which is
						// also what PrintWriter writes; the encoded body is ASCII, so both counts
						// agree.
						httpcon.setFixedLengthStreamingMode(myData.getBytes().length);
						httpcon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					
						PrintWriter out = new PrintWriter(httpcon.getOutputStream());
					
						out.print(myData);
						out.close();
					
						String response = "";
												
						Scanner inStream = new Scanner(httpcon.getInputStream());
				 		     
						while (inStream.hasNextLine())
						{
							// Lines are joined without separators, so a body of SUCCESS_IS_YES
							// followed by a newline still compares equal below.
							response += (inStream.nextLine());
						}
						inStream.close();
						
						if (response.compareTo("SUCCESS_IS_YES") == 0)
						{
							editor.putInt("GALRIRO_isInstalled", 1);
							editor.putInt("GALRIRO_logging", 0);
						    editor.commit();			   
							// Re-reading from preferences keeps the field equal to the stored
							// value.
							isInstalled = mySettings.getInt("GALRIRO_isInstalled", 0);
							isLogging = false;
							
							Handler handler = new Handler();
						    handler.postDelayed(new Runnable()
						   	{
						   		@Override
						    	public void run()
						    	{
						    		VisualTAPActivity.this.logOntoNetwork();
						    	}
						   	}, 1L);
						}
						else
						{
							// Any other reply is logged and the whole sequence, not just this
							// request, restarts from the URL lookup after 500 ms.
							Log.d("Unity", "ERROR: " + response);
							isLogging = false;
							editor.putInt("GALRIRO_logging", 0);
							editor.commit();				     				
											
							Handler handler = new Handler();
						    handler.postDelayed(new Runnable()
						   	{
						   		@Override
						    	public void run()
						    	{
						    		VisualTAPActivity.this.VisualTAPInit2(myProductID);
						    	}
						   	}, 500L);
						}
					}
					catch (MalformedURLException e)
					{
						isLogging = false;
						editor.putInt("GALRIRO_logging", 0);
						editor.commit();				     				
										
						Handler handler = new Handler();
					    handler.postDelayed(new Runnable()
					   	{
					   		@Override
					    	public void run()
					    	{
					    		VisualTAPActivity.this.VisualTAPInit2(myProductID);
					    	}
					   	}, 500L);
					}
					catch (IOException e)
					{
						isLogging = false;
						editor.putInt("GALRIRO_logging", 0);
						editor.commit();				     				
										
						Handler handler = new Handler();
					    handler.postDelayed(new Runnable()
					   	{
					   		@Override
					    	public void run()
					    	{
					    		VisualTAPActivity.this.VisualTAPInit2(myProductID);
					    	}
					   	}, 500L);
					}
				}
				else
				{
					// Already installed: the boot log is posted directly without contacting the
					// install endpoint.
					isLogging = false;
					editor.putInt("GALRIRO_logging", 0);
					editor.commit();
					
					Handler handler = new Handler();
				    handler.postDelayed(new Runnable()
				   	{
				   		@Override
				    	public void run()
				    	{
				    		VisualTAPActivity.this.logOntoNetwork();
				    	}
				   	}, 1L);
				}
			}
		});
	}
	
	/**
	 * Posts the boot-up event each time the chain reaches it, with no stored guard like
	 * trackInstall has; a success ends the chain with no further post.
	 */
	private void logOntoNetwork()
	{
		networkHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				SharedPreferences mySettings = VisualTAPActivity.myMainActivity.getSharedPreferences(myMainActivity.getPackageName(), MODE_PRIVATE);
				SharedPreferences.Editor editor = mySettings.edit();
				isLogging = true;
				editor.putInt("GALRIRO_logging", 1);
				editor.commit();		
								
				try
				{
					URL url = new URL(myServerURL + "adTracking.php");
												
					String data = "myCommand=" + URLEncoder.encode("logBootUp", "UTF-8");
					data += "&productID=" + URLEncoder.encode(myProductID, "UTF-8");
					data += "&versionNo=" + URLEncoder.encode(versionNo, "UTF-8");
					data += "&sdk_platform=" + URLEncoder.encode("android", "UTF-8");
					// The same values travel under different keys than in trackInstall: the
					// product ID as productID instead of appID, and the user hash as user_ID
					// instead of userID.
					data += "&user_ID=" + URLEncoder.encode(myUserID, "UTF-8");
													
					HttpsURLConnection httpcon = (HttpsURLConnection) url.openConnection();
												
					httpcon.setDoOutput(true);
					httpcon.setRequestMethod("POST");
					httpcon.setFixedLengthStreamingMode(data.getBytes().length);
					httpcon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
												
					PrintWriter out = new PrintWriter(httpcon.getOutputStream());
												
					out.print(data);
					out.close();
												
					String response = "";
												
					Scanner inStream = new Scanner(httpcon.getInputStream());
							 		     
					while (inStream.hasNextLine())
					{
						response += (inStream.nextLine());
					}
					inStream.close();
														
					if (response.compareTo("SUCCESS_IS_YES") == 0)
					{
						editor.putInt("GALRIRO_logging", 0);
						editor.putInt("GALRIRO_logged", 1);
						editor.commit();
						// The only assignment of isLogged in this class, so isLogged() turns true
						// only after a successful boot log.
						isLogged = mySettings.getInt("GALRIRO_logged", 0);
						isLogging = false;
					}
					else
					{
						isLogging = false;
						editor.putInt("GALRIRO_logging", 0);
						editor.commit();				     				
										
						Handler handler = new Handler();
						handler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								// A failed boot log restarts from VisualTAPInit2, so it repeats
								// the getServerURL lookup and the stored install check before
								// trying again.
								VisualTAPActivity.this.VisualTAPInit2(myProductID);
							}
						}, 500L);
					}
				}
				catch (MalformedURLException e)
				{
					isLogging = false;
					editor.putInt("GALRIRO_logging", 0);
					editor.commit();				     				
									
					Handler handler = new Handler();
				    handler.postDelayed(new Runnable()
				   	{
				   		@Override
				    	public void run()
				    	{
				    		VisualTAPActivity.this.VisualTAPInit2(myProductID);
				    	}
				   	}, 500L);
				}
				catch (IOException e)
				{
					isLogging = false;
					editor.putInt("GALRIRO_logging", 0);
					editor.commit();				     				
									
					Handler handler = new Handler();
				    handler.postDelayed(new Runnable()
				   	{
				   		@Override
				    	public void run()
				    	{
				    		VisualTAPActivity.this.VisualTAPInit2(myProductID);
				    	}
				   	}, 500L);
				}
			}
		});
	}
}
