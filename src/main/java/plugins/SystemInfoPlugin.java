/*
 * Answers the page's JavaScript calls by action name: execute compares the action string with the
 * constants below and builds a JSONObject from the values held in Costanti, from a text asset, or
 * from the device's first non-loopback IPv4 address. The object is wrapped in an OK PluginResult.
 * An unknown action gives INVALID_ACTION, and a JSONException from building any reply gives
 * JSON_EXCEPTION. startAdv replies at once and hands the banner work to the MainActivity singleton
 * on its UI thread.
 */
package plugins;

import android.content.res.AssetManager;
import android.util.Log;

import bean.Costanti;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import mobile.explorer.MainActivity;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.apache.http.conn.util.InetAddressUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Implementa il plugin 
 */
public class SystemInfoPlugin extends Plugin 
{
	/**
	 * Used as the tag of every log line from execute.
	 */
	public static final String TAG = "SystemInfoPlugin";
	  
	/**
	 * The page passes one of these as execute's action argument; matching uses equals, so case and
	 * spelling must be exact.
	 */
	public static final String GET_VERSION 		= "getVersion";
	public static final String GET_DATERELEASE 	= "getDateRelease";
	public static final String GET_LANGUAGE 	= "getLanguage";
	public static final String GET_PROPERTY_FILE= "getPropertyFile";
	public static final String START_ADV		= "startAdv";

  /*
   * @see org.apache.cordova.api.Plugin#execute(java.lang.String, org.json.JSONArray, java.lang.String)
   */
  @Override
  public PluginResult execute(String action, JSONArray data, String callbackId) 
  {
	    Log.d(TAG, "execute() called. Action: " + action);
	    PluginResult result;
	    
	    // Despite its name, getVersion also returns the release date, language, home directory,
	    // enableBin flag and IP address in one object.
	    if (GET_VERSION.equals(action)) 
	    {
	      try 
	      {
	    	  JSONObject r = new JSONObject();
	    	  r.put("version", Costanti.version);  
	    	  r.put("date", Costanti.dateRelease); 
	    	  r.put("language", Costanti.locale.toString()); 
	    	  r.put("homeDir", Costanti.currentDirectory.getAbsolutePath()); 
	    	  r.put("enableBin", Costanti.enbin); 
	    	  // ip adsress;
	    	  try
	    	  {
		    	  // getLocalIpAddress returns null when nothing qualifies, and org.json's put with
		    	  // a null value removes the key, so the reply then has no "ip" entry. Any failure
		    	  // here is caught on its own so the other fields still return OK.
		    	  String ipAddress = getLocalIpAddress();
		    	  r.put("ip", ipAddress);
	    	  } catch(Exception e) { e.printStackTrace(); }
	    	  
	    	  result = new PluginResult(PluginResult.Status.OK, r);
	      } 
	      catch (JSONException e) 
	      {
	        Log.e(TAG, "Got JSON Exception " + e.getMessage());
	        e.printStackTrace();
	        result = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
	      }
	    } 
	    else if (GET_DATERELEASE.equals(action)) 
	    {
	      try 
	      {
	        JSONObject r = new JSONObject();
	        r.put("date", Costanti.dateRelease); //$NON-NLS-2$
	        result = new PluginResult(PluginResult.Status.OK, r);
	      } 
	      catch (JSONException e) 
	      {
	        Log.e(TAG, "Got JSON Exception " + e.getMessage());
	        e.printStackTrace();
	        result = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
	      }
	    } 
	    else if (GET_LANGUAGE.equals(action)) 
	    {
	      try 
	      {
	        JSONObject r = new JSONObject();
	        r.put("language", Costanti.locale.toString()); //$NON-NLS-2$
	        result = new PluginResult(PluginResult.Status.OK, r);
	      } 
	      catch (JSONException e) 
	      {
	        Log.e(TAG, "Got JSON Exception " + e.getMessage());
	        e.printStackTrace();
	        result = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
	      }
	    } 
	    else if (GET_PROPERTY_FILE.equals(action)) 
	    {
	      try 
	      {
	        JSONObject r = new JSONObject();
	        String ret = "";
	        String filename;
	        // The asset name is the first element of data; an empty array makes get throw
	        // JSONException, which yields JSON_EXCEPTION.
	        filename = (String) data.get(0);
	        
	        InputStream input = null;
	        AssetManager assetManager = MainActivity.getInstance().getApplicationContext().getAssets();
	        try 
	        {
	            // Names are relative to the app's www asset folder, e.g. "app.properties" opens
	            // "www/app.properties".
	            input = assetManager.open("www/" + filename);
	            // available() and one read may cover only part of the asset, so it is read to its end
	            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	            byte[] buffer = new byte[4096];
	            for (int len; (len = input.read(buffer)) > 0; ) bytes.write(buffer, 0, len);
	            input.close();
	            // Clearing the reference stops the finally block from closing the stream a second
	            // time.
	            input = null;
	            ret = bytes.toString("utf-8");
	        } 
	        catch (Exception e) 
	        {
	            // A missing or unreadable asset is only logged; ret stays "", so the reply is
	            // still OK with empty data.
	            Log.e("message: ", e.getMessage());
	        }
	        finally 
	        {
	    		if (input != null) 
	    		{
	    			try{input.close();}
	    			catch (Exception e) 
	    			{
	    				e.printStackTrace();
	    			}
	    		}
	    	}  
	        
	        r.put("data", ret); //$NON-NLS-2$
	        result = new PluginResult(PluginResult.Status.OK, r);
	      } 
	      catch (JSONException e) 
	      {
	        Log.e(TAG, "Got JSON Exception " + e.getMessage());
	        e.printStackTrace();
	        result = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
	      }
	    } 
	    else if (START_ADV.equals(action)) 
	    {
	    	try 
		      {
		        JSONObject jsonObj = new JSONObject();
		        // retval is always "0" and is set before the banner is requested, so it does not
		        // confirm that an ad was shown.
		        jsonObj.put("retval", "0");
		        result = new PluginResult(PluginResult.Status.OK, jsonObj);
		        // The page's actions run off the UI thread, and only the UI thread may add the banner.
		        final MainActivity main = MainActivity.getInstance();
		        main.runOnUiThread(new Runnable() { public void run() { main.doAdMob(); } });
		      } 
		      catch (JSONException e) 
		      {
		        Log.e(TAG, "Got JSON Exception " + e.getMessage());
		        e.printStackTrace();
		        result = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
		      }
	    } 
	    else 
	    {
	      // Any action not matched above ends here; it is also logged as an error.
	      result = new PluginResult(PluginResult.Status.INVALID_ACTION);
	      Log.e(TAG, "Invalid action: " + action);
	    }
	    return result;
  }
  
  private String getLocalIpAddress() 
  {  
	    try   
	    {   
	        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)   
	        {   
	            NetworkInterface intf = en.nextElement();   
	            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();)   
	            {                
	                InetAddress inetAddress = enumIpAddr.nextElement();   
	                if (!inetAddress.isLoopbackAddress())   
	                {   
	                         String ipaddress = inetAddress.getHostAddress();   
	                         // The check runs on the text form, so IPv6 addresses on the same
	                         // interface are passed over even when they are not loopback.
	                         if (InetAddressUtils.isIPv4Address(ipaddress)) 
	                         {                       
	                             System.out.println("ip---::" + ipaddress);   
	                             return ipaddress;   
	                         }   
	                }                   
	            }   
	        }   
	    }   
	    catch (SocketException ex)   
	    {   
	        ex.printStackTrace();   
	    }   
	    return null;   
  } 
}
