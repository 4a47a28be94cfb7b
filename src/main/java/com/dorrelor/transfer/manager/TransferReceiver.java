/*
 * Runs a local server that receives files over the network after an encrypted handshake keyed by a
 * short numeric key. The constructor makes a key and calls run, which builds the server on a
 * background thread while mLoading marks a start in progress; the waitFor methods wait on that
 * flag. register publishes the server under the prefix plus a name, and the Listener is told of
 * registration changes with the prefix removed. Each accepted socket is only read: its input goes
 * through the handshake with the current key, then a packet iteration on the main thread writes
 * files into the target directory.
 */
package com.dorrelor.transfer.manager;

import android.content.Context;
import android.net.nsd.NsdServiceInfo;
import android.widget.Toast;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.helper.Exception2TextHelper;
import com.dorrelor.explorer.helper.RequestActionHelper;
import com.dorrelor.explorer.helper.RequestCreatorHelper;
import com.dorrelor.explorer.helper.RequestHelper;
import com.dorrelor.transfer.connection.Server;
import com.dorrelor.utility.builder.HandshakeBuilder;
import com.dorrelor.utility.builder.RandomTextBuilder;
import com.dorrelor.utility.helper.ContextHelper;
import com.dorrelor.utility.helper.Fetcher;
import com.dorrelor.utility.helper.SessionHelper;
import com.dorrelor.utility.streams.InputStreamWrapper;
import com.dorrelor.utility.threads.ValueThread;
import com.dorrelor.utility.threads.network.ServerSocketThread;
import com.dorrelor.utility.tools.LockUtils;

import es.dmoral.toasty.Toasty;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public final class TransferReceiver
implements Closeable
{
	/**
	 * Length bounds handed to the random builder for each new numeric key.
	 */
	private static final int MIN_KEY_LEN = 4;
	private static final int MAX_KEY_LEN = 5;
	
	private final Context mContext;
	private final AtomicBoolean mLoading = new AtomicBoolean(false);
	/**
	 * Set only by close and never cleared, so once closed, run and register return false from then
	 * on.
	 */
	private boolean mClosed = false;
	private Server mServer = null;
	private ServerSocketThread mServerThread = null;
	String mPrefix;
	private String mKey = null;
	private RandomTextBuilder mKeyBuilder = null;
	private File mTargetDir = null;
	Listener mListener;
	
	
	public TransferReceiver(Context context, String prefix) {
		if(prefix == null)
			prefix = "";
		
		mContext = context;
		mPrefix = prefix;
		
		// The key is made before the server starts, so connections accepted later have one; if
		// generation fails, mKey stays null and the handshake gets a null key.
		nextKey();
		run();
	}
	
	
	public String nextKey() {
		try {
			if(mKeyBuilder == null)
				mKeyBuilder = RandomTextBuilder.withType(RandomTextBuilder.TYPE_NUMBERS);
			
			// The builder is made once and reused; mKey is only replaced when building succeeds,
			// so on failure the old key stays and null is returned.
			return mKey = mKeyBuilder.buildWithMode(MIN_KEY_LEN, MAX_KEY_LEN, RandomTextBuilder.MODE_UNSPECIFIED).toString();
		}
		catch(Throwable e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	public void setKey(String key) {
		mKey = key;
	}
	
	public String getKey() {
		return mKey;
	}
	
	public void setTargetDir(File dir) {
		mTargetDir = dir;
	}
	
	public void setPrefix(String prefix) {
		if(prefix == null)
			prefix = "";
		
		mPrefix = prefix;
	}
	
	public void setListener(Listener listener) {
		mListener = listener;
	}
	
	
	public final boolean isRunning() {
		// Running means the server object exists, not that it is registered on the network.
		return (!mClosed && mServer != null);
	}
	
	public final boolean isLoading() {
		return (!mClosed && mServer == null && mLoading.get());
	}
	
	/**
	 * The result reflects mServer when this returns, and mServer is set on the startup thread, so
	 * the first call can return false while startup is still going on.
	 */
	public boolean run() {
		if(mClosed || mLoading.get())
			return false;
		
		if(mServer != null)
			return true;
		
		try {
			new Thread(() -> {
				try {
					try {
						synchronized(mLoading) {
							LockUtils.waitFor(mLoading, true, 7000L);
							LockUtils.lock(mLoading, true);
						}
						
						// Checked again after taking the flag, because another start may have set
						// mServer or close may have run while this thread waited.
						if(mClosed || mServer != null)
							return;
						
						mServer = new Server();
						mServer.listener = new Server.Listener() {
							@Override
							public void onRegistered(String name, NsdServiceInfo serviceInfo) {
								try {
									// Strips the prefix that register adds, so for prefix "rx-"
									// the listener gets "Phone" for the name "rx-Phone".
									if(name != null && mPrefix != null && name.startsWith(mPrefix))
										name = name.substring(mPrefix.length());
								}
								catch(Throwable ignore) {
								}
								
								try {
									if(mListener != null)
										mListener.onRegistered(name);
								}
								catch(Throwable e) {
									e.printStackTrace();
								}
							}
							
							@Override
							public void onUnregistered(String name, NsdServiceInfo serviceInfo) {
								try {
									if(name != null && mPrefix != null && name.startsWith(mPrefix))
										name = name.substring(mPrefix.length());
								}
								catch(Throwable ignore) {
								}
								
								try {
									if(mListener != null)
										mListener.onUnregistered(name);
								}
								catch(Throwable e) {
									e.printStackTrace();
								}
							}
						};
						
						ServerSocket socket = mServer.getOrThrowIfClosed();
						// Accepts time out after 4000 ms instead of blocking indefinitely.
						socket.setSoTimeout(4000);
						(mServerThread = new ServerSocketThread(socket)
							.setWillCloseServerSocket(true)
							.setServerSocketHandler(new ServerSocketThread.SocketHandler((sck, thread, interrupter) -> {
								accept(sck, thread, interrupter);
							})))
							.start();
						
						// Closed while starting up
						try {
							// A close that ran before mServerThread was assigned could not stop
							// it, so close is repeated here.
							if(mClosed)
								close();
						}
						catch(Throwable ignore) {
						}
					}
					catch(Throwable e) {
						e.printStackTrace();
						
						// On a failed start both fields are cleared, which lets a later run try
						// again.
						try {
							if(mServer != null)
								mServer.close();
						}
						catch(Throwable ignore2) {
						}
						
						try {
							if(mServerThread != null)
								mServerThread.close();
						}
						catch(Throwable ignore2) {
						}
						
						mServer = null;
						mServerThread = null;
					}
				}
				finally {
					// Always released, so waiters wake and a later run is not blocked.
					LockUtils.unlock(mLoading, true);
				}
			}).start();
		}
		catch(Throwable e) {
			e.printStackTrace();
		}
		
		return (!mClosed && mServer != null);
	}
	
	public void waitFor() throws InterruptedException {
		LockUtils.waitFor(mLoading, true);
	}
	
	public void waitForOrThrow(long timeoutMillis) throws InterruptedException, TimeoutException {
		LockUtils.waitForOrThrow(mLoading, true, timeoutMillis);
	}
	
	public boolean waitFor(long timeoutMillis) throws InterruptedException {
		return LockUtils.waitFor(mLoading, true, timeoutMillis);
	}
	
	public boolean isRegistered() {
		// Starts the server if needed; false while startup has not yet set mServer.
		if(!run())
			return false;
		
		try {
			return mServer.isRegisteredOnNetwork();
		}
		catch(Throwable e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	public boolean register(String serviceName) {
		if(!run() || serviceName == null)
			return false;
		
		try {
			if(mServer.isClosed())
				return false;
			
			mServer.registerOnNetwork(mContext, mPrefix + serviceName);
			return true;
		}
		catch(Throwable e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	public void unregister() {
		if(mServer == null)
			return;
		
		try {
			if(mServer.isRegisteredOnNetwork())
				mServer.unregisterOnNetwork();
		}
		catch(Throwable e) {
			e.printStackTrace();
		}
	}
	
	private void accept(Socket socket, ValueThread<Socket> handler, AtomicBoolean interrupter)
	throws Throwable {
		// Reads on an accepted connection give up after 10 seconds.
		socket.setSoTimeout(10000);
		
		Context context = mContext;
		if(context == null)
			return;
		
		File targetDir = mTargetDir;
		if(targetDir == null)
			return;
		
		InputStream is = null;
		byte[] key = null;
		
		try {
			String keyText = mKey;
			if(keyText != null)
				key = keyText.getBytes("UTF-8");
		}
		catch(Throwable e) {
			e.printStackTrace();
		}
		
		// Until the handshake succeeds the handler owns the socket and closes it on exit.
		handler.setWillCloseValue(true);
		
		try {
			// The receiver never writes, so only the input side stays open.
			socket.shutdownOutput();
		}
		catch(Throwable e) {
			e.printStackTrace();
		}
		
		try {
			is = socket.getInputStream();
			is = HandshakeBuilder.create(1L)
				.setDefaultCipher().setCrypt(true).setKey(key).makeHandshake(is);
			InputStreamWrapper wrapper = new InputStreamWrapper(is, true, socket::close);
			is = wrapper;
			
			// Ownership passes to the wrapper, whose close also closes the socket, so the handler
			// must not close it while the main thread still reads.
			handler.setWillCloseValue(false);
			
			RequestHelper.PacketIteratorCreator creator = RequestCreatorHelper.Transfer.requestStream2Files(wrapper);
			
			// The stream stays open for the packet iteration on the main thread
			ContextHelper.runOnMain(context, () -> {
				try {
					RequestActionHelper.packetIterate(
						context, null,
						true,
						creator,
						targetDir, null,
						false,
						null, true
					);
					
					Toasty.success(mContext, R.string.transfer_status_receiving, Toast.LENGTH_SHORT).show();
				}
				catch(Throwable e) {
					e.printStackTrace();
					
					// The iteration did not take the stream, so closing the wrapper here releases
					// it and the socket.
					SessionHelper.closeWithoutFail(wrapper);
					
					Toasty.error(mContext, R.string.prompt_error, Toast.LENGTH_SHORT).show();
				}
			});
		}
		catch(Throwable e) {
			try {
				// The toast text comes from the handshake exception helper, with a fixed default
				// set on the fetcher.
				String failMsg = (new Fetcher<String>())
					.setDefault("Connection failed")
					.add(() -> Exception2TextHelper.getHandshakeExceptionText(e, context))
					.fetch();
				
				if(failMsg != null) {
					ContextHelper.runOnMain(mContext, () -> {
						Toasty.error(mContext, failMsg, Toast.LENGTH_LONG).show();
					});
				}
				
				// Rethrown after the toast is queued; the finally block hands the socket back to
				// the handler and closes the stream.
				throw e;
			}
			finally {
				handler.setWillCloseValue(true);
				SessionHelper.closeWithoutFail(is);
			}
		}
	}

	@Override
	public void close() throws IOException {
		try {
			if(mServerThread != null) {
				try {
					mServerThread.close();
				}
				catch(Throwable e) {
					e.printStackTrace();
					
					if(mServer != null)
						mServer.close();
					
					throw e;
				}
				finally {
					try {
						if(mServer != null && mServer.isRegisteredOnNetwork())
							mServer.unregisterOnNetwork();
					}
					catch(Throwable e) {
						e.printStackTrace();
					}
				}
			}
			else if(mServer != null) {
				mServer.close();
			}
		}
		finally {
			mClosed = true;
			mServer = null;
			mServerThread = null;
		}
	}
	
	
	/**
	 * Called from the server's callbacks with the prefix removed; exceptions it throws are printed
	 * and not passed on.
	 */
	public static interface Listener {
		void onRegistered(String name);
		void onUnregistered(String name);
	}
}
