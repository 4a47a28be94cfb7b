/*
 * Finds peer services on the local network through NSD, keeps only those whose key starts with a
 * prefix, and sends files to a chosen peer over a socket. The connector is created lazily by
 * getConnector, which wires its filter and change listener and starts discovery on a background
 * thread; getServices and both resolve methods go through it. send starts a SocketThread whose
 * handler, handle, performs an encrypted handshake keyed by the shared secret and then hands the
 * wrapped stream to the file-request helpers on the main thread. After close, getConnector returns
 * null and no new connector is made.
 */
package com.dorrelor.transfer.manager;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.helper.Exception2TextHelper;
import com.dorrelor.explorer.helper.RequestActionHelper;
import com.dorrelor.explorer.helper.RequestCreatorHelper;
import com.dorrelor.explorer.helper.RequestHelper;
import com.dorrelor.general.registry.EventRegistry;
import com.dorrelor.transfer.connection.NsdConnector;
import com.dorrelor.utility.builder.HandshakeBuilder;
import com.dorrelor.utility.helper.ContextHelper;
import com.dorrelor.utility.helper.Fetcher;
import com.dorrelor.utility.helper.SessionHelper;
import com.dorrelor.utility.interfaces.IConsumer;
import com.dorrelor.utility.streams.OutputStreamWrapper;
import com.dorrelor.utility.threads.ValueThread;
import com.dorrelor.utility.threads.network.SocketThread;

import es.dmoral.toasty.Toasty;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class TransferSender implements Closeable {

	/**
	 * Receives each service change reported by the connector, with the service key and whether the
	 * service was added.
	 */
	public interface Listener {
		void onChanged(String serviceName, boolean added);
	}

	private final Context context;

	private NsdConnector connector;
	private Listener listener;
	/**
	 * Set by close; once true, getConnector stops creating connectors and the discovery task does
	 * not start discovery.
	 */
	private boolean closed;

	/**
	 * A null prefix passed to the constructor becomes the empty string, which every non-null key
	 * starts with.
	 */
	private String prefix;
	/**
	 * Thread of the most recent send; cancelSend and close close it.
	 */
	private SocketThread socketThread;

	public TransferSender(Context context, String prefix) {
		super();

		if (prefix == null) prefix = "";

		this.context = context;
		this.closed = false;
		this.socketThread = null;

		// Creates the connector and starts discovery right away; the filter reads this.prefix each
		// time it runs rather than capturing it here.
		getConnector();

		this.prefix = prefix;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public Set<String> getServices() {
		NsdConnector connector = getConnector();
		// A missing connector (creation failed or sender closed) or a missing map yields an empty
		// set rather than null.
		Map<String, NsdServiceInfo> services = connector != null ? connector.services : null;

		return services != null ? services.keySet() : Collections.emptySet();
	}

	@Nullable
	public NsdConnector getConnector() {
		NsdConnector connector = this.connector;
		// Lazy creation happens only when no connector exists and close has not been called.
		if (connector == null && !closed) {
			connector = null;

			try {
				// Construction failures are printed and make this method return null.
				connector = new NsdConnector();
				this.connector = connector;
			} catch (Throwable t) {
				t.printStackTrace();
			}

			if (connector == null)
				return null;

			// Accepts a service only if its key starts with the current prefix; a null key is
			// rejected and a null prefix accepts everything.
			connector.filter = (serviceKey, service) -> {
				String prefix = this.prefix;
				return prefix == null || (serviceKey != null && serviceKey.startsWith(prefix));
			};
			// Forwards to whichever Listener is set at the time, so setListener may be called
			// after construction; listener exceptions are printed and swallowed.
			connector.listener = (services, serviceKey, service, added) -> {
				try {
					Listener listener = this.listener;
					if (listener != null)
						listener.onChanged(serviceKey, added);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			};

			// Rechecks closed and isDiscovering when it runs, since close may happen before the
			// thread gets to it.
			Runnable runnable = () -> {
				try {
					NsdConnector connector1 = this.connector;
					if (connector1 != null && !connector1.isDiscovering() && !closed)
						connector1.startDiscovery(context);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			};

			// Discovery starts off the caller's thread; if the thread cannot be started, the task
			// runs inline instead.
			try {
				new Thread(runnable).start();
			} catch (Throwable t) {
				t.printStackTrace();

				runnable.run();
			}
		}

		return connector;
	}

	/**
	 * A null onResolveListener makes this a no-op, and a missing connector throws
	 * IllegalStateException; resolved callbacks carrying a null info are dropped.
	 */
	public void resolve(String serviceName, IConsumer<NsdServiceInfo> onResolveListener, IConsumer<Integer> failListener) {
		if (onResolveListener == null)
			return;

		NsdConnector connector = getConnector();
		if (connector == null)
			throw new IllegalStateException("No connector");

		connector.resolve(context, serviceName, new NsdManager.ResolveListener() {
			@Override
			public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
				try {
					if (failListener != null)
						failListener.accept(errorCode);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}

			@Override
			public void onServiceResolved(NsdServiceInfo serviceInfo) {
				if (serviceInfo == null)
					return;

				try {
					onResolveListener.accept(serviceInfo);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		});
	}

	/**
	 * Same as the name overload, but starts from an already discovered NsdServiceInfo.
	 */
	public void resolve(NsdServiceInfo serviceInfo, IConsumer<NsdServiceInfo> onResolveListener, IConsumer<Integer> failListener) {
		if (onResolveListener == null)
			return;

		NsdConnector connector = getConnector();
		if (connector == null)
			throw new IllegalStateException("No connector");

		connector.resolve(context, serviceInfo, new NsdManager.ResolveListener() {
			@Override
			public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
				try {
					if (failListener != null)
						failListener.accept(errorCode);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}

			@Override
			public void onServiceResolved(NsdServiceInfo serviceInfo) {
				if (serviceInfo == null)
					return;

				try {
					onResolveListener.accept(serviceInfo);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		});
	}

	/**
	 * Closes the current send's thread, ignoring errors, and forgets it so close does not close it
	 * again.
	 */
	public void cancelSend() {
		try {
			SocketThread socketThread = this.socketThread;
			if (socketThread != null)
				socketThread.close();
		} catch (Throwable ignored) {}

		this.socketThread = null;
	}

	/**
	 * If the UTF-8 conversion fails, the secret stays null and the send goes on with a null key.
	 */
	public void send(SocketThread.SocketFetcher socketFetcher, @Nullable String sharedSecret, Collection<? extends File> filesToSend, @Nullable Boolean move, @Nullable IConsumer<Boolean> onFinish) {
		byte[] sharedSecretBytes = null;
		if (sharedSecret != null) {
			try {
				sharedSecretBytes = sharedSecret.getBytes("UTF-8");
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		send(socketFetcher, sharedSecretBytes, filesToSend, move, onFinish);
	}
	public void send(SocketThread.SocketFetcher socketFetcher, @Nullable byte[] sharedSecret, Collection<? extends File> filesToSend, @Nullable Boolean move, @Nullable IConsumer<Boolean> onFinish) {
		try {
			// The thread closes the socket when it ends, and handle runs once the fetcher supplies
			// a socket.
			SocketThread socketThread = new SocketThread(socketFetcher)
					.setWillCloseSocket(true)
					.setSocketHandler((socket, thread, flag) -> handle(socket, thread, sharedSecret, filesToSend, move, onFinish));

			this.socketThread = socketThread;

			try {
				socketThread.start();
			} catch (Throwable t) {
				// Clears the field only if no later send has replaced it in the meantime.
				if (this.socketThread == socketThread)
					cancelSend();

				throw t;
			}
		} catch (Throwable t) {
			// Failure to create or start the thread is shown as an error toast on the main thread;
			// onFinish is not called on this path.
			t.printStackTrace();

			ContextHelper.runOnMain(context, () ->
					Toasty.error(context, R.string.prompt_error, Toast.LENGTH_SHORT).show());
		}
	}
	private void handle(Socket socket, ValueThread<Socket> thread, @Nullable byte[] sharedSecret, Collection<? extends File> filesToSend, @Nullable Boolean move, @Nullable IConsumer<Boolean> onFinish) throws Throwable {
		// Blocking socket operations time out after 10 seconds.
		socket.setSoTimeout(10_000);

		Context context = this.context;
		if (context == null)
			return;

		// Until the handshake succeeds the thread owns the socket and closes it when the handler
		// ends.
		thread.setWillCloseValue(true);
		try {
			// Only sending happens here, so the input side is shut down; a failure is printed and
			// ignored.
			socket.shutdownInput();
		} catch (Throwable t) {
			t.printStackTrace();
		}

		OutputStream outputStream = null;
		try {
			outputStream = socket.getOutputStream();

			// Wraps the raw stream in the encrypted handshake keyed with the shared secret; any
			// failure lands in the outer catch.
			outputStream = HandshakeBuilder.create(1L)
					.setDefaultCipher().setCrypt(true)
					.setKey(sharedSecret)
					.makeHandshake(outputStream);

			try {
				outputStream.flush();
			} catch (Throwable ignored) {}

			// Closing the wrapper also closes the socket, so whoever closes the stream ends the
			// connection.
			OutputStreamWrapper wrapped = new OutputStreamWrapper(outputStream, true, socket::close);
			outputStream = wrapped;

			// Socket ownership passes to the wrapped stream, so the thread must not close it when
			// the handler returns.
			thread.setWillCloseValue(false);
			RequestHelper.FileTaskCreator taskCreator = RequestCreatorHelper.Transfer.requestFiles2Stream(wrapped, move, null);

			// File iteration runs on the main thread; success or failure there is reported through
			// onFinish and a toast, and a failure also closes the stream.
			ContextHelper.runOnMain(context, () -> {
				try {
					RequestActionHelper.iterateFiles(context, filesToSend,
							taskCreator,
							(errors, fileTask) -> {
								// After a move, the explorer is refreshed for the sent files.
								if (move != null && move)
									try {
										EventRegistry.Explorer.refresh(false, true, filesToSend.toArray(new File[0]));
									} catch (Throwable ignored) {}
							}, true);

					if (onFinish != null)
						try {
							onFinish.accept(true);
						} catch (Throwable t) {
							t.printStackTrace();
						}

					Toasty.success(this.context, R.string.transfer_status_sending, Toast.LENGTH_SHORT).show();
				} catch (Throwable t) {
					t.printStackTrace();

					SessionHelper.closeWithoutFail(wrapped);

					if (onFinish != null)
						try {
							onFinish.accept(false);
						} catch (Throwable t2) {
							t2.printStackTrace();
						}

					Toasty.error(this.context, R.string.prompt_error, Toast.LENGTH_SHORT).show();
				}
			});
		} catch (Throwable t) {
			// On handshake or setup failure: show a readable message, report false to onFinish,
			// give socket ownership back to the thread, close the stream, and rethrow.
			Throwable throwable = t;

			try {
				String msg = new Fetcher<String>()
						.setDefault("Connection failed")
						.add(() -> Exception2TextHelper.getHandshakeExceptionText(throwable, this.context))
						.fetch();

				if (msg != null) {
					ContextHelper.runOnMain(this.context, () ->
							Toasty.error(this.context, msg, Toast.LENGTH_LONG).show());
				}

				ContextHelper.runOnMain(context, () -> {
					if (onFinish != null)
						try {
							onFinish.accept(false);
						} catch (Throwable t2) {
							t2.printStackTrace();
						}
				});
			} finally {
				thread.setWillCloseValue(true);
				SessionHelper.closeWithoutFail(outputStream);
			}

			throw throwable;
		}
	}

	@Override
	public void close() throws IOException {
		try {
			SocketThread socketThread = this.socketThread;
			if (socketThread != null)
				socketThread.close();
		} catch (Throwable ignored) {}

		try {
			NsdConnector connector = this.connector;
			if (connector != null)
				connector.close();
		} finally {
			this.closed = true;
			this.connector = null;
			this.socketThread = null;
		}
	}
}
