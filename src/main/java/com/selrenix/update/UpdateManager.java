/*
 * Talks to an update server and installs what it returns. fetchUpdates reads the list of releases,
 * newest first by VersionComparator; downloadUpdate fetches one release into the user's Downloads
 * folder and verifies its checksum; installUpdate then runs that file. On Windows it unpacks and
 * starts the installer; on macOS it runs a bundled shell script. The static downloads map is
 * shared by all callers, so at most one HttpDownloader exists per download URL. Results and errors
 * go to FutureCallback objects rather than return values.
 */
package com.selrenix.update;

import com.selrenix.rest.gui.progress.DownloadProgress;
import com.selrenix.rest.gui.progress.ProgressHandler;
import com.selrenix.rest.manager.UpdateState;
import com.selrenix.rest.text.Messages;
import com.selrenix.tools.OperatingSystem;
import com.selrenix.tools.checksum.ChecksumTool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateManager 
{
	/**
	 * Shared, stateless comparator used to sort fetched releases and available to callers.
	 */
	static VersionComparator versionComparator = new VersionComparator();
	/**
	 * Keyed by server URL + "/" + downLink; an entry lives from creating the downloader until one
	 * of its callback methods runs, which lets a repeated request be recognised while a download
	 * is in progress.
	 */
	private static ConcurrentHashMap<String,HttpDownloader> downloads = new ConcurrentHashMap<>();

	/**
	 * Runs the request synchronously on the caller's thread, and the callback is invoked on that
	 * thread before returning. A reply whose "result" is false still completes, with an empty
	 * list. Any exception ends in failed(): IOExceptions are logged at INFO, everything else at
	 * WARNING.
	 */
	public static void fetchUpdates(UpdateChecker updateChecker,FutureCallback<ArrayList<UploadInfo>> callbackOnComplete)
	{
		try (CloseableHttpClient httpclient = HttpClients.createSystem())
		{
			// Any system that is not macOS is reported as WIN.
			String system = "WIN";
			if(OperatingSystem.isMac())
				system = "OSX";
			HttpGet httpget = new HttpGet(updateChecker.getUrl() + "?getUpdates=" + URLEncoder.encode(updateChecker.getAppName(),"UTF-8") 
					  + "&appName=" + URLEncoder.encode(updateChecker.getAppName(),"UTF-8") + "&system=" + system + "&needsBeta=" + (updateChecker.needsBeta() ? "true" : "false")
					);
			HttpResponse response = httpclient.execute(httpget);
			HttpEntity entity = response.getEntity();
			String result = EntityUtils.toString(entity);  
			JSONObject json = new JSONObject(result);
			ArrayList<UploadInfo> uploadInfo = new ArrayList<>();
			if(json.getBoolean("result"))
			{
				JSONArray array = json.getJSONArray("value");
				for(int i = 0 ; i < array.length() ; i++)
				{
					JSONObject obj = array.getJSONObject(i);
					UploadInfo inf = new UploadInfo();
					inf.fileName = obj.getString("name");
					inf.version = obj.getString("version");
					inf.description = obj.getString("descr");
					inf.comment = obj.getString("descr_DE");
					inf.downLink = obj.getString("downLink");
					inf.checksum = obj.getString("checkSum");
					inf.isBeta = false;
					// "beta" is optional and read as a string, so only the text "true", in any
					// case, marks a beta.
					if(obj.has("beta") && obj.getString("beta").equalsIgnoreCase("true"))
						inf.isBeta = true;
					uploadInfo.add(inf);
				}
			}
			// The certificate is stored even when "result" is false, as long as the key is
			// present.
			if(json.has("certificate"))
				updateChecker.certificate.set(json.getString("certificate"));
			// Arguments are swapped so the list is in descending order, e.g. 2.1 before 2.0.5
			// before 2.0.
			uploadInfo.sort((o1, o2) -> versionComparator.compare(o2.version, o1.version));
			callbackOnComplete.completed(uploadInfo);
		} 
		catch (IOException ex) 
		{
			Logger.getLogger(UpdateManager.class.getName()).log(Level.INFO, null, ex);
			callbackOnComplete.failed(ex);
		}
		catch (JSONException ex)
		{
			Logger.getLogger(UpdateManager.class.getName()).log(Level.WARNING, null, ex);
			callbackOnComplete.failed(ex);
		} 
		catch (Exception ex)
		{
			Logger.getLogger(UpdateManager.class.getName()).log(Level.WARNING, null, ex);
			callbackOnComplete.failed(ex);
		}
	}
	/**
	 * Registers the meta info of an update at the update server
	 */
	public static void uploadUpdate(String uploadUrl,UploadInfo info,FutureCallback<Boolean> callbackOnComplete)
	{
		try (CloseableHttpClient httpclient = HttpClients.createSystem())
		{
			// Prints the same request URL that is sent below to standard output.
			System.out.print(uploadUrl + "?putUpdate=true&name=" + URLEncoder.encode(info.fileName,"UTF-8") + "&version=" + info.version  
					  + "&descr=" + URLEncoder.encode(info.description,"UTF-8") + "&descr_DE=" + URLEncoder.encode(info.comment,"UTF-8") + "&downLink=" + URLEncoder.encode(info.downLink,"UTF-8") 
					  + "&checkSum=" + info.checksum + "&system=" + info.system + "&beta=" + (info.isBeta ? "true" : "false")
					);
			
			
			
			HttpGet httpget = new HttpGet(uploadUrl + "?putUpdate=true&name=" + URLEncoder.encode(info.fileName,"UTF-8") + "&version=" + info.version  
									  + "&descr=" + URLEncoder.encode(info.description,"UTF-8") + "&descr_DE=" + URLEncoder.encode(info.comment,"UTF-8") + "&downLink=" + URLEncoder.encode(info.downLink,"UTF-8") 
									  + "&checkSum=" + info.checksum + "&system=" + info.system + "&beta=" + (info.isBeta ? "true" : "false")
									);
			HttpResponse response = httpclient.execute(httpget);
			HttpEntity entity = response.getEntity();
			String result = EntityUtils.toString(entity);  
			JSONObject json = new JSONObject(result);
			// Any reply other than result true is reported as failed, with the raw response body
			// as the exception message.
			if(json.getBoolean("result"))
				callbackOnComplete.completed(true);
			else
				callbackOnComplete.failed(new Exception(result));
		} 
		catch (IOException ex) 
		{
			Logger.getLogger(UpdateManager.class.getName()).log(Level.SEVERE, null, ex);
			callbackOnComplete.failed(ex);
		}
		catch (JSONException ex)
		{
			Logger.getLogger(UpdateManager.class.getName()).log(Level.SEVERE, null, ex);
			callbackOnComplete.failed(ex);
		} 
		catch (Exception ex)
		{
			Logger.getLogger(UpdateManager.class.getName()).log(Level.SEVERE, null, ex);
			callbackOnComplete.failed(ex);
		}
	}
	/**
	 * Deletes Application_old.App in Applications Folder
	 */
	public static void deleteOldVersion(UpdateChecker updateChecker)
	{
		// Only a bundle named "<appName>_old.app" under this fixed directory is considered.
		File old = new File("/applications/" + updateChecker.getAppName() + "_old.app");
		if(old.exists())
		{
			try 
			{
				 // rm runs as a separate process that is neither awaited nor checked; only a
				 // failure to launch it is logged.
				 Runtime.getRuntime().exec(new String[]{"/bin/rm", "-Rf", old.getPath()});
			} 
			catch (IOException ex)
			{
				Logger.getLogger(UpdateManager.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
	}
	/**
	 * A file already in ~/Downloads/<downLink> whose checksum matches is returned at once with no
	 * network access. A second request for a URL that is already downloading only changes the
	 * progress status. That request's callback is never called; only the first caller's callback
	 * receives the result.
	 */
	public static void downloadUpdate(UpdateChecker updateChecker,UploadInfo info,ProgressHandler progress,FutureCallback<File> callbackOnComplete)
	{
		ProgressHandler progressHandler;
		if(progress != null)
			progressHandler = progress.withTimeout(20*1000);
		else
			progressHandler = new DownloadProgress("Download", 2*60*1000);
		String usrDir = System.getProperty("user.home");
		File output = new File(usrDir + "/Downloads/" + info.downLink);
		if(output.exists() && checksumMatches(output,info.checksum))
		{
			callbackOnComplete.completed(output);
			return;
		}
		if(!downloads.containsKey(updateChecker.getUrl() + "/" + info.downLink))
		{
			HttpDownloader downloader = new HttpDownloader(updateChecker.getUrl() + "/" + info.downLink,output,new FutureCallback<File>() 
			{
				@Override
				public void completed(File result) 
				{
					// Each callback branch removes the map entry first, so a later call can start
					// a fresh download of the same URL.
					downloads.remove(updateChecker.getUrl() + "/" + info.downLink);
					if(checksumMatches(result,info.checksum))
					{
						progressHandler.setStatus(Messages.get("DownloadBeendet"));
						callbackOnComplete.completed(result);//not failed or cancelled
					}
					else
					{
						IOException ex = new IOException("FilecheckException"); 
						progressHandler.setStatus("Error " + ex.getMessage());
						callbackOnComplete.failed(ex);
						// The file is deleted after the caller is told of the failure, so a later
						// call will not find it in the Downloads folder as a cached file.
						result.delete();
					}
				}
				@Override
				public void failed(Exception ex)
				{
					downloads.remove(updateChecker.getUrl() + "/" + info.downLink);
					progressHandler.setStatus("Error " + ex.getMessage());
					callbackOnComplete.failed(ex);
				}
				@Override
				public void cancelled() 
				{
					downloads.remove(updateChecker.getUrl() + "/" + info.downLink);
					progressHandler.setStatus("Downloadabgebrochen");
					callbackOnComplete.cancelled();
				}
			},progressHandler);
			downloads.put(updateChecker.getUrl() + "/" + info.downLink, downloader);
		}
		else
			progressHandler.setStatus("File is downloading ..");
	}
	/**
	 * Compares without regard to case. Any exception, including a null checkSum or an unreadable
	 * file, counts as a mismatch.
	 */
	private static boolean checksumMatches(File result, String checkSum)
	{
		try 
		{
			if(!checkSum.equalsIgnoreCase(ChecksumTool.fileChecksum(result.getPath())))
				return false;
			else
				return true;
		} 
		catch (Exception ex) 
		{
			return false;
		}
	}
	/**
	 * Installs the downloaded file from the user's Downloads folder:
	 * on Windows the zipped .exe is extracted and run, on macOS the mount-and-copy script is run
	 * @param fileName name of the downloaded file
	 */
	public static void installUpdate(UpdateChecker updateChecker,String fileName,FutureCallback<Boolean> callback)
	{
		// Systems that are neither Windows nor macOS match no branch, so the callback is not
		// invoked.
		if(OperatingSystem.isWindows())
		{
			ZipFile zipFile = null;
			try 
			{
				String usrDir = System.getProperty("user.home");
				File inputFile = new File(usrDir + "/Downloads/" + fileName);
				File exeFile = null;
				if (!inputFile.exists())
					throw new IOException("inputFile '" + fileName + " not found!");
				String exeFileName  = null;
				try
				{
					// The archive must hold exactly one entry, which is taken to be the installer.
					zipFile = new ZipFile(inputFile);
					// check whether there is exactly 1 zip archive entry
					if (zipFile.size() != 1)
						throw new IOException("zip file contains more than 1 entry");
					// get the only entry
					ZipEntry entry = zipFile.entries().nextElement();
					// use its name as exe's filename
					String fn = entry.getName().substring(0, entry.getName().length() - 4);
					// split it into basename and extension, as expected by the File.createTempFile method
					exeFile = File.createTempFile(fn, ".exe");
					// createTempFile inserts a generated part between prefix and suffix, so an
					// entry "setup.exe" gives a prefix of "setup" and a new file such as
					// setup123.exe in the temp directory.
					exeFileName = exeFile.getAbsolutePath();
					System.out.println("exeFileName = " + exeFileName); // log creation the temp exe file name
					// read the zip archive entry and write its content into the temp exe file
					try (InputStream is = zipFile.getInputStream(entry); OutputStream os = new FileOutputStream(exeFile))
					{
						IOUtils.copy(is, os);
					}
				}
				finally
				{
					if (zipFile != null)
						zipFile.close();
				}
				// build the process handling object
				// for /sp → disable setup initial prompt
				// for /closeapplications → close any instance of Fuzzlecheck (if any ones)
				// for /silent → hidden wizard
				// for /noicons → no desktop shortcuts
				ProcessBuilder pb = new ProcessBuilder(exeFileName,"/SP-", "/CLOSEAPPLICATIONS", "/SILENT","/NOICONS");
				// launch the process
				pb.start();
				// Completion means the installer process was started; it is not awaited.
				callback.completed(true);
			} 
			catch (IOException e) 
			{
				Logger.getLogger(UpdateManager.class.getName()).log(Level.SEVERE, "Update command '"+ fileName+ "' could not be executed!", e);
				callback.failed(e);
			}
		}
		else if(OperatingSystem.isMac())
		{
			// The macOS work runs on a new thread, so the callback arrives on that thread after
			// installUpdate has returned.
			Thread t = new Thread()
			{
				public void run()
				{
					String usrDir = System.getProperty("user.home");
					File tempFile = copyResource(UpdateManager.class, "bashMountAndCopy.sh", usrDir + "/Downloads/bashMountAndCopy.sh");
					if(tempFile != null && tempFile.exists())
					{
						try 
						{
							// Arguments to the script are the app name, the downloaded file path
							// and the script's own path.
							String[] process = new String[]{"sh",  usrDir + "/Downloads/bashMountAndCopy.sh" ,updateChecker.getAppName(), usrDir + "/Downloads/" + fileName, usrDir + "/Downloads/bashMountAndCopy.sh"};
							Process p = Runtime.getRuntime().exec(process);
							// The child's streams are closed at once and its exit is not awaited.
							// The callback and the update-running flag are set as soon as the
							// process has started.
							p.getErrorStream().close();
							p.getInputStream().close();
							p.getOutputStream().close();
							callback.completed(true);
							UpdateState.setUpdateRunning(true);
						} 
						catch (IOException ex)
						{
							Logger.getLogger(UpdateManager.class.getName()).log(Level.SEVERE, null, ex);
							callback.failed(ex);
						}
					}
					else
						callback.failed(new IOException("Cant Create TempFile"));
				}
			};	
			t.start();
		}	
	}
	
	/**
	 * The resource name is resolved relative to the given class, as Class.getResourceAsStream
	 * does. The result is null when the resource is missing or when any exception occurs while
	 * copying.
	 */
	public static File copyResource(Class cl,String resourceName,String targetName)
	{
		InputStream is = cl.getResourceAsStream(resourceName);
		if(is == null)
		{
			return null;
		}
		File targetFile = new File(targetName);
		// Both the resource stream and the output file are closed by try-with-resources on every
		// path.
		try (is; FileOutputStream fOut = new FileOutputStream(targetFile))
		{
			// Copies one byte at a time until read() returns -1 at end of stream.
			int c = is.read();
			 while(c != -1)
			 {
                fOut.write(c);
                c = is.read();
             }
			 return targetFile;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}
	/**
	 * Runs the same macOS script as installUpdate, but with fixed arguments, and waits by reading
	 * the script's standard output line by line to the console until it closes.
	 */
	public static void mountAndCopy(String args[])
	{
		try 
		{
			String usrDir = System.getProperty("user.home");
			String[] process = new String[]{"sh",  usrDir + "/Downloads/bashMountAndCopy.sh" ,"Fuzzlecheck 4", usrDir + "/Downloads/fuz_mac_setup_4.0.0.1609261715.dmg", usrDir + "/Downloads/bashMountAndCopy.sh"};
			Process p = Runtime.getRuntime().exec(process);
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line = null;
			while ((line = in.readLine()) != null)
			{
			    System.out.println(line);
			}
			in.close();
		} 
		catch (IOException ex)
		{
			Logger.getLogger(UpdateManager.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
	
	/**
	 * Compares dot-separated numeric versions segment by segment. A version that is a strict
	 * prefix of the other is smaller. A null on either side, or strings equal ignoring case,
	 * compare as equal.
	 */
	public static class VersionComparator implements Comparator<String>
	{
		@Override
		public int compare(String version1, String version2)
		{
			if(version1 == null || version2 == null)
			{
				return 0;
			}
			if(version1.equalsIgnoreCase(version2))
			{
				return 0;
			}
			
			String[] v1 = version1.split("\\.");
			String[] v2 = version2.split("\\.");
			int longerLength = Integer.max(v1.length, v2.length);
			for(int i = 0 ; i < longerLength ; i++)
			{
				// Example: "1.2" against "1.2.0" matches on 1 and 2; at i = 2 the first array is
				// used up, so -1 is returned.
				if(v1.length <= i)
					return -1;
				if(v2.length <= i)
					return 1;
				// A segment that is not an integer, such as "0-beta", makes Integer.valueOf throw
				// NumberFormatException, which this method lets propagate.
				int v1_i = Integer.valueOf(v1[i]);
				int v2_i = Integer.valueOf(v2[i]);
				if(v1_i == v2_i)
					continue;
				else
				{
					// Numeric rather than textual comparison, so 10 ranks above 9: "1.10" is
					// greater than "1.9".
					return Integer.compare(v1_i, v2_i);
				}
			}
			return 0;
		}
	}
}
