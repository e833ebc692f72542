/*
 * Dispatches connection and bond events from the BLE service to the OTA controller singleton and
 * its listener, on a Handler's looper. For a connect message, checkServices reads the service and
 * characteristic UUID arrays and the refresh flags from the message bundle, resets and sets the
 * controller's availability flags, and returns a mode code. handleMessage then runs
 * application-mode or bootloader-mode setup, only logs the refresh case, or marks the connection
 * invalid. Disconnects lead to a reconnect or to finishing a transfer, depending on the
 * OtaProtocol state. Each method fetches the controller anew through getInstance and checks it for
 * null before using it.
 */
package com.calterex.ota;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;

import com.calterex.btsmart.BtSmartService;

import java.lang.ref.WeakReference;

class ConnectionHandler extends Handler
{
	/**
	 * Handler created by chainHandler; each call replaces the one held before.
	 */
	private ConnectionHandler child;

	private boolean servicesSeen = false;

	/**
	 * Binds straight to the given looper and builds no child, so a chained handler never chains
	 * further.
	 */
	private ConnectionHandler(final Looper $Looper)
	{
		super($Looper);
	}


	/**
	 * The implicit no-argument super constructor binds this Handler to the calling thread's
	 * looper; chainHandler then puts a second instance on that same looper and stores it in child.
	 */
	protected ConnectionHandler(final String $Name)
	{
		chainHandler(Looper.myLooper());
	}


	private ConnectionHandler chainHandler(final Looper $aLooper)
	{
		child = new ConnectionHandler($aLooper);
		return child;
	}


	/**
	 * The controller and listener are looked up again for every message; either may be null, and
	 * each branch checks before calling them.
	 */
	@Override
	public void handleMessage(final Message $msg)
	{
		final WeakReference<OtaController> $OTArefInstance = new WeakReference<OtaController>(OtaController.getInstance());
		OtaListener $OTAuLis = null;

		if ($OTArefInstance.get() != null)
		{
			$OTAuLis = $OTArefInstance.get().getListener();
		}

		switch ($msg.what)
		{
							// Codes from checkServices are 1 for the application service, 2 for
							// the bootloader service, 3 for a refresh request and 0 for neither;
							// for 3, checkServices has already called refreshAttributes, so only a
							// log remains here.
							case BtSmartService.MESSAGE_CONNECTED:
								final byte $serviceType = checkServices($msg);
								if ($serviceType == 1)
								{
									Log.e(ConnectionHandler.class.getSimpleName(), "in application mode");
									handleApplicationMode();
								}
								else if ($serviceType == 2)
								{
									Log.e(ConnectionHandler.class.getSimpleName(), "in bootloader mode");
									handleBootloaderMode();
								}
								else if ($serviceType == 3)
								{
									Log.e(ConnectionHandler.class.getSimpleName(), "Refresh Service mode");
								}
								else
								{
									// For code 0 the listener gets -1 rather than a message
									// constant.
									OtaProtocol.setConnectionState(OtaProtocol.ConnectionState.STATE_INVALID);
									Log.e(ConnectionHandler.class.getSimpleName(), "in unknown mode");
									if ($OTAuLis != null)
									{
										$OTAuLis.onConnectionStateUpdate(-1);
									}
								}
								break;  // STATE_CONNECTED State end

							case BtSmartService.MESSAGE_DISCONNECTED:
								// onDisconnected runs before the state is read, so the branch
								// taken depends on the state as it stands after that call.
								if ($OTArefInstance.get() != null)
								{
									$OTArefInstance.get().onDisconnected();
									// A disconnect in STATE_OTA_SET_MODE triggers reconnect; in
									// STATE_OTA_SET_TRANSFER_COMPLETE it ends a transfer still
									// flagged in progress with finishTransfer(true); in other
									// states nothing further happens.
									if (OtaProtocol.getState() == OtaProtocol.OtaState.STATE_OTA_SET_MODE)
									{
										$OTArefInstance.get().reconnect();
									}
									else if (OtaProtocol.getState() == OtaProtocol.OtaState.STATE_OTA_SET_TRANSFER_COMPLETE)
									{
										if ($OTArefInstance.get().isTransferInProgress())
										{
											$OTArefInstance.get().finishTransfer(true);
										}
									}
								}

								// The listener hears of the disconnect even when the controller is
								// gone.
								if ($OTAuLis != null)
								{
									$OTAuLis.onConnectionStateUpdate(BtSmartService.MESSAGE_DISCONNECTED);
								}

								break;

							// The bond messages are passed to the listener unchanged as bond-state
							// updates.
							case BtSmartService.MESSAGE_BONDING:
								if ($OTAuLis != null)
								{
									$OTAuLis.onBondStateUpdate(BtSmartService.MESSAGE_BONDING);
								}
								break;

							case BtSmartService.MESSAGE_BONDED:
								if ($OTAuLis != null)
								{
									$OTAuLis.onBondStateUpdate(BtSmartService.MESSAGE_BONDED);
								}
								break;

							case BtSmartService.MESSAGE_BOND_NONE:
								if ($OTAuLis != null)
								{
									$OTAuLis.onBondStateUpdate(BtSmartService.MESSAGE_BOND_NONE);
								}
								break;
		}
	}


	/**
	 * Marks the link connected and the OTA state idle, then picks a path by the refresh-done flag
	 * that checkServices copied from the message bundle.
	 */
	private void handleApplicationMode()
	{
		final WeakReference<OtaController> $OTArefInstance = new WeakReference<OtaController>(OtaController.getInstance());
		OtaListener $OTAuLis = null;
		if ($OTArefInstance.get() != null)
		{
			$OTAuLis = $OTArefInstance.get().getListener();
		}
		OtaProtocol.setConnectionState(OtaProtocol.ConnectionState.STATE_CONNECTED);
		//Now update state as IDLE
		OtaProtocol.setState(OtaProtocol.OtaState.STATE_OTA_IDLE);
		if ($OTArefInstance.get() != null)
		{
			// After an attribute refresh the flag is cleared, so the next connect takes the normal
			// path; characteristics and notifications are set up again and the state becomes
			// STATE_OTA_REFRESH_ATTRIBUTES, replacing the idle state set above, with no listener
			// update.
			if ($OTArefInstance.get().isRefreshAttributeDone())
			{
				$OTArefInstance.get().setRefreshAttributeDone(false);
				$OTArefInstance.get().initApplicationCharacteristics();
				$OTArefInstance.get().enableApplicationNotifications();
				OtaProtocol.setState(OtaProtocol.OtaState.STATE_OTA_REFRESH_ATTRIBUTES);
			}
			else
			{
				if ($OTAuLis != null)
				{
					Log.d(ConnectionHandler.class.getSimpleName(), "handleApplicationService listener != null");
					// On the normal path the listener learns of the connection before
					// characteristics are set up and reads begin.
					$OTAuLis.onConnectionStateUpdate(BtSmartService.MESSAGE_CONNECTED);
				}

				$OTArefInstance.get().initApplicationCharacteristics();
				$OTArefInstance.get().enableApplicationNotifications();
				// Read state is reset and the service UUID set before any read is queued or
				// started.
				$OTArefInstance.get().resetReadState();
				$OTArefInstance.get().setServiceUuid(BtSmartService.OtauUuid.OTAU_APPLICATION_SERVICE.getUuid());

				// Without the CS block read characteristic, four reads are queued with the
				// argument pairs (3, 1), (4, 2), (5, 17), (6, 18) and then started together; with
				// it, only readOtaVersion is called.
				if (!$OTArefInstance.get().isCsBlockReadAvailable())
				{
					$OTArefInstance.get().queueApplicationRead(3, 1);
					$OTArefInstance.get().queueApplicationRead(4, 2);
					$OTArefInstance.get().queueApplicationRead(5, 17);
					$OTArefInstance.get().queueApplicationRead(6, 18);
					$OTArefInstance.get().startApplicationReads();
				}
				else
				{
					$OTArefInstance.get().readOtaVersion();
				}
			}
		}
	}

	/**
	 * Tells the listener of the connection first, then resumes a transfer in progress or else
	 * starts a new one, using the availability flags that checkServices set for this connection.
	 */
	private void handleBootloaderMode()
	{
		Log.d(ConnectionHandler.class.getSimpleName(), "handleBootloaderService");
		final WeakReference<OtaController> $OTArefInstance = new WeakReference<OtaController>(OtaController.getInstance());
		OtaListener $OTAuLis = null;
		if ($OTArefInstance.get() != null)
		{
			$OTAuLis = $OTArefInstance.get().getListener();
		}

		if ($OTAuLis != null)
		{
			Log.d(ConnectionHandler.class.getSimpleName(), "handleBootloaderService listener != null");
			$OTAuLis.onConnectionStateUpdate(BtSmartService.MESSAGE_CONNECTED);
		}
		if ($OTArefInstance.get() != null)
		{
			if ($OTArefInstance.get().isTransferInProgress())
			{
				// A missing encryption key is requested before continueTransfer runs.
				if (!$OTArefInstance.get().hasEncryptionKey())
				{
					$OTArefInstance.get().requestEncryptionKey();
				}
				$OTArefInstance.get().continueTransfer();
			}
			else
			{
				// When checkServices found the CS key read characteristic, sendNext runs at once
				// and onOtauStarted is not called.
				if ($OTArefInstance.get().isCsKeyReadAvailable())
				{
					$OTArefInstance.get().sendNext();
				}
				else
				{
					// configureTransfer and readVersion run before the flag is checked again; if
					// it is now set, four writeRegister calls with the pairs (21, 1), (22, 2),
					// (23, 17), (24, 18) follow, each followed by sendNext.
					$OTArefInstance.get().configureTransfer();
					$OTArefInstance.get().readVersion();
					if ($OTArefInstance.get().isCsKeyReadAvailable())
					{
						$OTArefInstance.get().writeRegister(21, 1);
						$OTArefInstance.get().sendNext();

						$OTArefInstance.get().writeRegister(22, 2);
						$OTArefInstance.get().sendNext();

						$OTArefInstance.get().writeRegister(23, 17);
						$OTArefInstance.get().sendNext();

						$OTArefInstance.get().writeRegister(24, 18);
						$OTArefInstance.get().sendNext();
					}
					// onOtauStarted fires only on this path, whether or not the register writes
					// ran.
					if ($OTAuLis != null)
					{
						$OTAuLis.onOtauStarted();
					}

				}
			}
		}
	}


	/*
	 * checkServices - This method checks if the connected GATT server is in application mode or Bootloader mode or Refresh mode.
								Application mode - Application service is present (returns 1).
								Bootloader mode  - Bootloader service is present (returns 2).
								Refresh Mode	 - The message asks for the attributes to be refreshed (returns 3).
								Returns 0 when neither service is found.
	 */
	private byte checkServices(final Message $msg)
	{
		final WeakReference<OtaController> $OTArefInstance = new WeakReference<OtaController>(OtaController.getInstance());
		ParcelUuid[] $ServicePuuid = null;
		ParcelUuid[] $CharacteristicsPuuid = null;
		boolean $isRefreshAttribute = false;
		boolean $isRefreshAttributeDnAppend = false;
		byte $bServiceType = 0;

		// Bundle.getBoolean returns false for an absent key, so a message without the refresh
		// entries counts as a plain connect.
		final Bundle $bundle = $msg.getData();
		$ServicePuuid = (ParcelUuid[])$bundle.getParcelableArray("SERVUUID_ARRAY");
		Log.d(ConnectionHandler.class.getSimpleName(), "checkServices msg : " + $msg);
		$isRefreshAttribute =  $bundle.getBoolean("REFRESH_ATTRIBUTE");
		$isRefreshAttributeDnAppend = $bundle.getBoolean("REFRESH_ATTRIBUTE_DONE");
		Log.d(ConnectionHandler.class.getSimpleName(), "checkServices isRefresh : " + $isRefreshAttribute);
		Log.d(ConnectionHandler.class.getSimpleName(), "checkServices isRefreshDone : " + $isRefreshAttributeDnAppend);

		// Availability flags are reset on every connect, so values from an earlier device or mode
		// don't carry over. The manager may be absent, so each use of it checks it.
		if ($OTArefInstance.get() != null)
		{
			$OTArefInstance.get().setCsBlockReadAvailable(false);
			$OTArefInstance.get().setCsKeyReadAvailable(false);
			$OTArefInstance.get().setBootloaderVersionAvailable(false);
			$OTArefInstance.get().setOtaVersionAvailable(false);
			// The refresh-done flag is stored on the controller here, and handleApplicationMode
			// reads it afterwards.
			$OTArefInstance.get().setRefreshAttributeDone($isRefreshAttributeDnAppend);
		}

		// A refresh request wins over service detection: the service array is not examined and 3
		// is returned.
		if ($isRefreshAttribute)
		{
			if ($OTArefInstance.get() != null)
			{
				$OTArefInstance.get().refreshAttributes();
			}
			$bServiceType = 3;
		}
		else
		{
			// The scan stops at the first application or bootloader service, so when both are
			// present the earlier one decides; for example [other, bootloader, application]
			// returns 2. An empty array leaves the code at 0.
			for (final ParcelUuid $serviceUuid : $ServicePuuid)
			{
				if (!servicesSeen)
				{
					servicesSeen = true;
				}
				Log.d(ConnectionHandler.class.getSimpleName(), "checkServices ParcelUuid uuid  : " + $serviceUuid.getUuid());
				Log.d(ConnectionHandler.class.getSimpleName(), "checkServices ParcelUuid uuid OTAU_APPLICATION_SERVICE : " + $serviceUuid.getUuid().compareTo(BtSmartService.OtauUuid.OTAU_APPLICATION_SERVICE.getUuid()));
				Log.d(ConnectionHandler.class.getSimpleName(), "checkServices ParcelUuid uuid OTAU_BOOTLOADER_SERVICE  : " + $serviceUuid.getUuid().compareTo(BtSmartService.OtauUuid.OTAU_BOOTLOADER_SERVICE.getUuid()));
				// Check if application service is present
				if ($serviceUuid.getUuid().compareTo(BtSmartService.OtauUuid.OTAU_APPLICATION_SERVICE.getUuid()) == 0)
				{
					// The type is set before characteristics are examined, so 1 is returned even
					// when the characteristic array is absent or the controller is gone; the
					// availability flags then stay false from the reset above.
					$bServiceType = 1;
					// Now check for read csblock characteristic
					$CharacteristicsPuuid = (ParcelUuid[])$bundle.getParcelableArray("CHARAUUID_ARRAY");
					if ($CharacteristicsPuuid != null && $OTArefInstance.get() != null)
					{
						ParcelUuid aChPUuid = null;
						for (final ParcelUuid characteristicsPuuid : $CharacteristicsPuuid)
						{
							aChPUuid = characteristicsPuuid;
							// Check for OTAU_APPLICATION_READCSBLOCK characteristic
							if (aChPUuid.getUuid().compareTo(BtSmartService.OtauUuid.OTAU_APPLICATION_READCSBLOCK.getUuid()) == 0)
							{
								$OTArefInstance.get().setCsBlockReadAvailable(true);
							}
							// Check for OTAU_CSR_OTA_VERSION characteristic
							if (aChPUuid.getUuid().compareTo(BtSmartService.OtauUuid.OTAU_CSR_OTA_VERSION.getUuid()) == 0)
							{
								$OTArefInstance.get().setOtaVersionAvailable(true);
							}
						}
					}
					break; // found it no need to search further
				}
				// Check if Bootloader service is present
				else if ($serviceUuid.getUuid().compareTo(BtSmartService.OtauUuid.OTAU_BOOTLOADER_SERVICE.getUuid()) == 0)
				{
					// Reads the same flat list as the application branch, looking for the CS key
					// read and bootloader version characteristics.
					$CharacteristicsPuuid = (ParcelUuid[])$bundle.getParcelableArray("CHARAUUID_ARRAY");
					ParcelUuid aChPUuid = null;
					if ($CharacteristicsPuuid != null && $OTArefInstance.get() != null)
					{
						for (final ParcelUuid $characteristicsPuuid : $CharacteristicsPuuid)
						{
							aChPUuid = $characteristicsPuuid;
							if (aChPUuid.getUuid().compareTo(BtSmartService.OtauUuid.OTAU_APPLICATION_READCSKEY.getUuid()) == 0)
							{
								Log.d(ConnectionHandler.class.getSimpleName(), "checkServices OTAU_APPLICATION_READCSKEY : ");
								$OTArefInstance.get().setCsKeyReadAvailable(true);
							}
							if (aChPUuid.getUuid().compareTo(BtSmartService.OtauUuid.OTAU_BOOTLOADER_SOFTWARE_VERSION.getUuid()) == 0)
							{
								Log.d(ConnectionHandler.class.getSimpleName(), "checkServices OTAU_BOOTLOADER_SOFTWARE_VERSION  : ");
								$OTArefInstance.get().setBootloaderVersionAvailable(true);
							}
						}
					}
					$bServiceType = 2;
					break;
				}
			}
		}
		return $bServiceType;
	}
}
