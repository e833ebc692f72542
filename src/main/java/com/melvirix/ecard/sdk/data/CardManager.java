package com.melvirix.ecard.sdk.data;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.melvirix.ecard.MyApplication;
import com.melvirix.ecard.R;
import com.melvirix.ecard.logging.Logger;
import com.melvirix.ecard.sdk.card.CardData;
import com.melvirix.ecard.sdk.card.HexUtil;
import com.melvirix.ecard.sdk.command.BleModeSender;
import com.melvirix.ecard.sdk.command.CardAddRequest;
import com.melvirix.ecard.sdk.command.CardCommandSender;
import com.melvirix.ecard.sdk.command.CardDataReader;
import com.melvirix.ecard.sdk.command.CardIndexReader;
import com.melvirix.ecard.sdk.command.CardStatusRequest;
import com.melvirix.ecard.sdk.command.CardSyncSender;
import com.melvirix.ecard.sdk.command.CardWriteRequest;
import com.melvirix.ecard.sdk.command.CreditRecordSender;
import com.melvirix.ecard.sdk.command.CreditSender;
import com.melvirix.ecard.sdk.command.HandlerSender;
import com.melvirix.ecard.sdk.command.MembershipSender;
import com.melvirix.ecard.sdk.command.RecordRequest;
import com.melvirix.ecard.sdk.command.StatusRequester;
import com.melvirix.ecard.sdk.command.VersionRequester;
import com.melvirix.ecard.sdk.core.BluetoothCore;
import com.melvirix.ecard.sdk.core.BluetoothLeService;
import com.melvirix.ecard.sdk.firmware.CardPacketRequest;
import com.melvirix.ecard.sdk.firmware.ResponseCallback;
import com.melvirix.ecard.sdk.firmware.TransportListener;
import com.melvirix.ecard.sdk.protocol.BufferFactory;
import com.melvirix.ecard.sdk.protocol.CardCommands;
import com.melvirix.ecard.sdk.protocol.CardTransfer;
import com.melvirix.ecard.sdk.protocol.ExchangeFactory;
import com.melvirix.ecard.sdk.protocol.ReceiveBuffer;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class CardManager {
	
	private BluetoothCore bluetoothCore;
	private Context context;
	private CardData mData, mCardAddData;
	private String cardName;
	boolean addMode = false;
	
	private String tag = getClass().getSimpleName();
	private int retryLimit = 5;
	private Handler writeHandler, messageHandler;
	private CardPacketRequest bleRequest;
	private int requestState = 0, stateCardPut = 1, stateCardWrite = 2, stateCardDelete = 3, stateCardDeleteAll = 4, stateCardRead = 5, stateCount = 6, stateIndex = 7;
	private String cardCompany = "";
	
	private int requestCommandMode = 1, zeroFlag = 0;
	private ArrayList<CardData> cardList_credit = new ArrayList<CardData>();
	private ArrayList<CardData> cardList_membership = new ArrayList<CardData>();
	private ArrayList<CardData> mAddedCreditCards, mAddedMembershipCards;

	CardSyncData mCardSyncData = new CardSyncData();

	public CardManager(Context context) {
		this.context = context;
		mData = new CardData();
		mAddedCreditCards = new ArrayList<>();
		mAddedMembershipCards = new ArrayList<>();
	}
	
	public void setWriteHandler(Handler handler) {
		writeHandler = handler;
	}
	
	public Handler getWriteHandler() {
		return writeHandler;
	}
	
	private BluetoothLeService mBluetoothService;
	public void setBleService(BluetoothLeService service) {
		mBluetoothService = service;
		bluetoothCore = new BluetoothCore(context, mBluetoothService);
	}
	
	final private EmptyCallback nullCallback = new EmptyCallback() {};
	final private TransportListener mTransportlistener = new TransportListener() {
		@Override
		public void onTransport(String data) {
			log(data);
		}
	};
	
	public void setCardName(String name) {
		cardName = name;
	}
	
	public void setAddMode(boolean addMode) {
		this.addMode = addMode;
	}

	public String frameCommand(String data) {
		String retCommand = data;
		if(data.length()<=50){
			retCommand = ";"+data+"?";
		}

		return retCommand;
	}
	
	public boolean isNumeric(String str) {
		return Pattern.matches("^[0-9]*$", str.replaceAll("=", ""));
	}
	
	public boolean isValidMembershipNumber(String s) {
		boolean retType = false;
		if(s.length() < 16) return false;

		try {
			String[] mArrayStr = s.split("=");
			Logger.info(tag, "changeMembershipCardNumFormat  mArrayStr : "+mArrayStr.length);
			if(mArrayStr.length>1){
				if (mArrayStr[1].length() > 4) {
					// the four digits after '=' are compared against the current date; the last two are the month
					String mStr4byte = mArrayStr[1].substring(0, 4);
					boolean pattern = Pattern.matches("^[0-9]*$", mStr4byte);
					if (pattern == true) {
						int numberCheck = Integer.valueOf(mStr4byte);

						String mStrMonth = mStr4byte.substring(2, 4);
						int intMonth = Integer.valueOf(mStrMonth);
						if (intMonth > 12) {
							return false;
						}
						if (numberCheck >= MyApplication.currentYearMonth) {
							retType = true;
						}
					}

				}
			}
		} catch (Exception e) {
			return false;
		}

		return retType;
	}
	
	public String frameCardNumber(String cardNumber) {
		if(!addMode) {
			cardCompany = detectCardType(cardNumber);
		}
		return ";"+cardNumber+"?";
	}
	
	public String getCardType() {
		return cardCompany;
	}
	
	private String detectCardType(String str) {
		str = str.replaceAll("[^0-9]", "");
		String creditType = "";

		ArrayList<String> visaNumberArray = new ArrayList<String>();
		visaNumberArray.add("^4[0-9]{6,}$");
		visaNumberArray.add("");
		visaNumberArray.add("");
		visaNumberArray.add("");
		visaNumberArray.add("");
		visaNumberArray.add("");
		visaNumberArray.add("");
		visaNumberArray.add("");
		visaNumberArray.add("");
		visaNumberArray.add("");
		visaNumberArray.add("");

		String[] creditName = new String[] {"VISA", "Master", "AMEX", "Diners", "DISCOVER", "", "UnionPay", "Maestro", "Dankort", "SOLO", "LASER"};
		int visaCheckCount = 0;
		for (String visaNumberCheck : visaNumberArray) {
			if (str.matches(visaNumberCheck)) {
				Logger.debug("DEBUG", "afterTextChanged" + " :  " + creditName[visaCheckCount]);
				creditType = creditName[visaCheckCount];
				break;
			} else {
				visaCheckCount++;
			}
		}

		if(creditType.equals("")){
			creditType = "eCARD";
		}

		return creditType;
	}
	
	public void sendCardRecord(CardData mData) {
		String name= "";
		mCardAddData = mData;
		name = mCardAddData.getCardName();
		String message = "";
		if(!addMode) {

			int fourDBC_length = 0;
			String mFourDBC = "";
			if(mData.getFourDbc() != null) {
				if(mCardAddData.getBrand().equals("AMEX")) {
					fourDBC_length = mData.getFourDbc().length();
					mFourDBC = mData.getFourDbc();
				}
			}
			Logger.debug(tag, "fourDBC_length ## : "+fourDBC_length);
			Logger.debug(tag, "mFourDBC  mData.getCardType() ## : "+(mFourDBC.isEmpty() ? "" : "****"));
			message = mCardAddData.getPrefix()+ String.format("%02d", Integer.valueOf(mCardAddData.getCardIndex()))+ String.format("%02d", mCardAddData.getCardName().length()) +name+  String.format("%02d", mCardAddData.getCardNumber().length())+mCardAddData.getCardNumber()+5+mCardAddData.getExpiry()+mCardAddData.getCvc().length()+mCardAddData.getCvc()+  String.format("%02d", mCardAddData.getBrand().length())+mCardAddData.getBrand()+fourDBC_length+mFourDBC;
		}else {
			message = mCardAddData.getPrefix()+ String.format("%02d", Integer.valueOf(mCardAddData.getCardIndex()))+ String.format("%02d", mCardAddData.getCardName().length()) +name+  String.format("%02d", mCardAddData.getCardNumber().length())+mCardAddData.getCardNumber()+  String.format("%02d", 0)+mCardAddData.getBarcodeType()+  String.format("%02d", mCardAddData.getMembershipNumber().length())+mCardAddData.getMembershipNumber();
		}

		log(message);
		log("---------------");
		sendPutCardData(message);
	}
	
	public void sendPutCardData(String message) {
	Logger.debug(tag, "$$$$$$$$$$$$$$$$  requestPutCardSendData : "+writeHandler);
	requestState = stateCardPut;
	List<byte[]> packetList = CardCommands.makePutCardData(addMode, message);
	ReceiveBuffer buffers = BufferFactory.newBufferB3();
	performRequest(packetList, buffers);
}
	public void requestCardDeleteAll(boolean addMode, Handler mHandler) {
		List<byte[]> packetList = CardCommands.makeCardDelete(addMode, 2, "");
		ReceiveBuffer buffers = BufferFactory.newBufferB4();
		requestState = stateCardWrite;
		performRequestWithHandler(packetList, buffers, mHandler);
	}
	
	public void requestCardCommand(int command, String count, Handler mHandler) {
		List<byte[]> packetList = CardCommands.makeCardDelete(addMode, command, count);
		ReceiveBuffer buffers = BufferFactory.newBufferB4();

		requestState = stateCardDelete;
		performRequestWithHandler(packetList, buffers, mHandler);
	}

	public void requestCardNameChange(boolean addMode, String slot, String name) {
		List<byte[]> packetList = CardCommands.makeCardNameChange(addMode, slot, name);
		ReceiveBuffer buffers = BufferFactory.newBufferB5();

		new CardAddRequest(context).sendCardAddRequest(packetList,buffers,addMode,mBluetoothService,writeHandler);
	}

	public void requestMainCardSet(int index) {
		List<byte[]> packetList = CardCommands.makeCardSelect(addMode, index);
		ReceiveBuffer buffers = BufferFactory.newBufferB7();

		new CardWriteRequest(context).sendCardWriteRequest(packetList,buffers,false,mBluetoothService,writeHandler);
	}

	public void requestMainCardClear() {
		List<byte[]> packetList = CardCommands.makeMainCardClear(addMode);
		ReceiveBuffer buffers = BufferFactory.newBufferB7();

		new RecordRequest(context).sendRecordRequest(packetList,buffers,false,mBluetoothService,writeHandler);
	}

	public void requestBatteryData(BatteryCallback callback) {
		Logger.debug(tag, "$$$$$$$$$$$$$$$$  requestGetBatteryData");
		List<byte[]> packetList = CardCommands.makeGetBatteryData();
		ReceiveBuffer buffers = BufferFactory.newBufferEA();

		new CardCommandSender(context).sendCommand(packetList,buffers,callback,mBluetoothService);
	}

	public void requestCardListChange(boolean addMode, String count, String indexes) {
		List<byte[]> packetList = CardCommands.makeCardListChange(addMode,count,indexes);
		ReceiveBuffer buffers = BufferFactory.newBufferB6();

		new MembershipSender(context).sendCommand(packetList,buffers,addMode,mBluetoothService,writeHandler);
	}

	public void requestCardAlias(String name) {
		List<byte[]> packetList = CardCommands.makeCardAlias(name);
		ReceiveBuffer buffers = BufferFactory.newBufferB9();

		new HandlerSender(context).sendCommand(packetList,buffers,mBluetoothService,writeHandler);
	}
	public void requestVersion(BatteryCallback callback) {
		Logger.debug(tag, "#############   VersionCheck requestVerSion");
		List<byte[]> packetList = CardCommands.makeGetVersion();
		ReceiveBuffer buffers = BufferFactory.newBufferF5();

		new VersionRequester(context).requestVersion(packetList,buffers,callback,mBluetoothService,writeHandler);
	}

	public void requestBleModeChange(int bleMode) {
		List<byte[]> packetList = CardCommands.makeBleModePosChange(bleMode);
		ReceiveBuffer buffers = BufferFactory.newBufferBB();

		new BleModeSender(context).sendCommand(packetList,buffers,addMode,mBluetoothService,writeHandler);
	}

	public void requestLockSet(boolean lock) {
		List<byte[]> packetList = CardCommands.makeLockSet(lock);
		ReceiveBuffer buffers = BufferFactory.newBufferC4();

		new CardStatusRequest(context).sendCardStatusRequest(packetList,buffers,mBluetoothService,writeHandler);
	}

	public void requestPasswordSet(boolean isPasswordExist, String password) {
		Logger.info(tag, "requestCardPasswordSet  isPasswordSet : "+isPasswordExist);
		List<byte[]> packetList = CardCommands.makeCardPasswordSet(isPasswordExist, password);
		ReceiveBuffer buffers = BufferFactory.newBufferC5();

		new CreditRecordSender(context).sendCommand(packetList,buffers,mBluetoothService,writeHandler);
	}

	public void requestStatus() {
		List<byte[]> packetList = CardCommands.makeGetCardCount();
		ReceiveBuffer buffers = BufferFactory.newBufferBC();

		new CardSyncSender(context).sendCommand(packetList,buffers,mBluetoothService,messageHandler);
	}

	public void requestStatusWithHandler(boolean b, Handler mHandler) {
		List<byte[]> packetList = CardCommands.makeGetCardCount();
		ReceiveBuffer buffers = BufferFactory.newBufferBC();

		new CardSyncSender(context).sendCommand(packetList,buffers,mBluetoothService,mHandler);
	}

	public void requestCardIndexList(boolean isMembership) {
		List<byte[]> packetList = CardCommands.makeGetCardIndex(isMembership);
		ReceiveBuffer buffers = BufferFactory.newBufferBD();

		new CardIndexReader(context).sendCardIndexRequest(packetList,buffers,isMembership,mBluetoothService,messageHandler);
	}

	public void requestCardRecord(boolean isMembership, int cardIndex) {
		List<byte[]> packetList = CardCommands.makeGetCardData(isMembership,cardIndex);
		ReceiveBuffer buffers = BufferFactory.newBufferBE();

		new CardDataReader(context).sendCardDataRequest(packetList,buffers,isMembership,cardIndex,mBluetoothService,messageHandler);
	}

	public void requestCardDeviceData(){
		List<byte[]> packetList = CardCommands.makeGetCardDeviceData();
		ReceiveBuffer buffers = BufferFactory.newBufferBF();
		performSettingsRequest(packetList, buffers);
	}
	
	public void requestInitCardData() {
		List<byte[]> packetList = CardCommands.makeInitCardData();
		ReceiveBuffer buffers = BufferFactory.newBufferC6();

		new StatusRequester(context).requestStatus(packetList,buffers,mBluetoothService,writeHandler);
	}

	private void performRequest(List<byte[]> payload, ReceiveBuffer rbuf) {
		if(mBluetoothService == null) {
			Logger.info(tag, "wait bluetooth service");
			return;
		}
		
		if(bleRequest != null) {
			bleRequest.cancel();
		}
		
		CardPacketRequest request = new CardPacketRequest(payload, rbuf, new ResponseCallback() {
			@Override
			public void onSuccess() {
			}
			
			@Override
			public void onError(int error) {
				log("---- RX raw ---");
				log("ERROR "+error);
				log("---------------");

				bleRequest = null;
				if(requestState==stateCardPut && writeHandler != null) {
					if(addMode){
						Message.obtain(writeHandler, 130).sendToTarget();
					}else{
						Message.obtain(writeHandler, 110).sendToTarget();
					}
				}
				requestState = 0;
			}
			
			@Override
			public void onResponse(Object obj) {
				String rx = (String) obj;

				log("---- RX raw ---");
				log(rx);
				log("---------------");
				Logger.debug(tag, "onResponse RX : " + rx);

				if(requestState==stateCardPut && writeHandler != null) {
					// the status word leads the reply: only a first byte 90 is success
					if(rx.startsWith("90")) {
						Logger.info(tag, "");
						if(addMode){
							Message.obtain(writeHandler, 120).sendToTarget();
							mAddedMembershipCards.add(mCardAddData);
							Logger.info(tag, "#### mCardAddData MSG_CREDIT_WRITE_RESULT_SUCCESS : " + String.valueOf(writeHandler));
						}else{

							Logger.info(tag, "#### mCardAddData : " + mCardAddData.getCardName());
							Logger.info(tag, "#### getCardName : " + mCardAddData.getCardName());
							Logger.info(tag, "" + mCardAddData.getCvc());
							Logger.info(tag, "" + (mCardAddData.getFourDbc() == null ? null : "****"));
							Logger.info(tag, "#### getExpiryData : " + mCardAddData.getExpiry());
							Logger.info(tag, "" + mCardAddData.getBrand());
							Logger.info(tag, "#### getCardMainIndex : " + mCardAddData.getCardIndex());

							mAddedCreditCards.add(mCardAddData);
							Logger.info(tag, "#### mCardAddData MSG_CREDIT_WRITE_RESULT_SUCCESS : " + String.valueOf(writeHandler));
							Message.obtain(writeHandler, 100).sendToTarget();
						}
					} else {
						Logger.info(tag, "");
						if(addMode){
							Message.obtain(writeHandler, 130).sendToTarget();
						}else{
							Message.obtain(writeHandler, 110).sendToTarget();
						}
					}
				}
				
				requestState = 0;
				bleRequest = null;
			}
		});
		
		request.setTransportListener(mTransportlistener);
		request.start(mBluetoothService);
		bleRequest = request;
	}
	
	private void performRequestWithHandler(List<byte[]> payload, ReceiveBuffer rbuf, Handler mHandler) {
		Logger.info(tag, "performRequest");
		Logger.info(tag, "segments: " + payload.size());

		if(mBluetoothService == null) {
			Logger.info(tag, "wait bluetooth service");
			return;
		}
		
		if(bleRequest != null) {
			bleRequest.cancel();
		}
		
		CardPacketRequest request = new CardPacketRequest(payload, rbuf, new ResponseCallback() {
			@Override
			public void onSuccess() {
			}
			
			@Override
			public void onError(int error) {
				log("---- RX raw ---");
				log("ERROR "+error);
				log("---------------");
				bleRequest = null;

				if(mHandler != null) {
					if(requestState == stateCardWrite) {
						if(addMode){
							Message.obtain(mHandler, 610).sendToTarget();
						}else{
							Message.obtain(mHandler, 510).sendToTarget();
						}
					}else {
						if(addMode){
							Message.obtain(mHandler, 531).sendToTarget();
						}else{
							Message.obtain(mHandler, 511).sendToTarget();
						}
					}
				}
			}
			
			@Override
			public void onResponse(Object obj) {
				String rx = (String) obj;
				log("---- RX raw ---");
				log(rx);
				log("---------------");
				bleRequest = null;
				if(mHandler != null) {
					if(requestState == stateCardWrite) {
						Logger.debug("aaaa", "brts_check_TX_cardCount BT_WRITE_COMMEND_STATUS " +requestState);
						if(addMode){
							Message.obtain(mHandler, 600).sendToTarget();
						}else{
							Message.obtain(mHandler, 500).sendToTarget();
						}
					} else {
						if(addMode){
							Logger.debug("aaaa", "brts_check_TX_cardCount NEW_MSG_MEMBERSHIP_EACH_DELETE_SUCCESS " +requestState);
							Message.obtain(mHandler, 521).sendToTarget();
						}else{
							Logger.debug("aaaa", "brts_check_TX_cardCount NEW_MSG_CREDIT_CARD_EACH_DELETE_SUCCESS " +requestState);
							Message.obtain(mHandler, 501).sendToTarget();
						}
					}
				}
			}
		});
		
		request.setTransportListener(mTransportlistener);
		request.start(mBluetoothService);
		bleRequest = request;
	}
	
	public ArrayList<CardData> getCardList(boolean addMode) {
		
		if(addMode) {
			return mAddedMembershipCards;
		}else {
			return mAddedCreditCards;
		}
	}
	
	public void clearCardList(boolean addMode) {
		if(addMode) {
			mAddedMembershipCards.clear();
		}else {
			mAddedCreditCards.clear();
		}
	}
	
	public void removeCard(boolean addMode, int index) {
		if(addMode) {
			mAddedMembershipCards.remove(index);
		}else {
			mAddedCreditCards.remove(index);
		}
	}

	// update the CardName
	public void updateCard(boolean addMode, int index, String newName) {
		if(addMode) {
			mAddedMembershipCards.get(index).setCardName(newName);
		}else {
			mAddedCreditCards.get(index).setCardName(newName);
		}
	}	
	
	
	 public void addCards(ArrayList<CardData> cardDatas, boolean isMembership) {
	     if(isMembership) {
	    	for (CardData c : cardDatas)
	    	{
				Logger.debug(tag, ""+c.getCardName());
				Logger.debug(tag, "c222222@@@@@  mData : " + c.getCardIndex());
	    		try {
	    			mAddedMembershipCards.add(c) ;
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    			continue ;
	    		}
	    	}
	     } else {
	    	for (CardData c : cardDatas)
	 	   {
	    		try {
	    			mAddedCreditCards.add(c) ;
	    		} catch (Exception e) {
	    			Toast.makeText(context, R.string.faild_db_insert, Toast.LENGTH_SHORT).show();
	    			e.printStackTrace();
	    			continue ;
	    		}
	 	   }

	     }
	}
	 
	public CardTransfer.Params normalizeParams(CardTransfer.Params params){
		return new CardTransfer.Params(
				params.mode >= '9' ? '0' : '\b',
				params.keyIndex >= '9' ? '0' : '\u0001',
				params.keyType >= '9' ? '0' : '\0'
		);
	}

	public CardTransfer buildFirmwareTransfer(byte[] image, CardTransfer.Params params){
		return ExchangeFactory.createRequest(image, params);
	}

	public void initMessageHandler() {
		messageHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {

					case 1120: // card count received
						Logger.debug(tag, "NEW_MSG_GET_CARD_COUNT_SUCCESS");
						CardSyncData mArrMsgCountData = (CardSyncData) msg.obj;

						mCardSyncData.intCreditCount = mArrMsgCountData.intCreditCount;
						mCardSyncData.intMembershipCount = mArrMsgCountData.intMembershipCount;

						Logger.debug(tag, "NEW_MSG_GET_CARD_COUNT_SUCCESS 1111");
						Logger.debug(tag, "NEW_MSG_GET_CARD_COUNT_SUCCESS 1111 intCreditCount : "+mCardSyncData.intCreditCount);
						Logger.debug(tag, "NEW_MSG_GET_CARD_COUNT_SUCCESS 1111 intMembershipCount : "+mCardSyncData.intMembershipCount);

						if(mCardSyncData.intCreditCount > 0 || mCardSyncData.intMembershipCount > 0){
							Logger.debug(tag, "NEW_MSG_GET_CARD_COUNT_SUCCESS 2222");
							if(mCardSyncData.intCreditCount > 0 && !mCardSyncData.isCreditIndexLoaded){
								Logger.debug(tag, "NEW_MSG_GET_CARD_COUNT_SUCCESS 33333");
								requestCardIndexList(false);
							}else{
								Logger.debug(tag, "NEW_MSG_GET_CARD_COUNT_SUCCESS 444444");
								if(mCardSyncData.intMembershipCount > 0){
									Logger.debug(tag, "NEW_MSG_GET_CARD_COUNT_SUCCESS 555555");
									requestCardIndexList(true);
								}
							}
						}else{
							Logger.debug(tag, "NEW_MSG_GET_CARD_COUNT_SUCCESS 1111000000000000000000000000000");
							Message.obtain(writeHandler, 1124).sendToTarget();
						}
						Logger.debug(tag, "######  mArrMsgCountData : ");
						break;
					case 1121: // card count failed
						Message.obtain(writeHandler, 1125).sendToTarget();
						break;
					case 1122: // card index received
						CardSyncData mArrMsgIndexData = (CardSyncData) msg.obj;

						cardList_credit.clear();
						cardList_membership.clear();
						Logger.debug(tag, " NEW_MSG_GET_CARD_INDEX_SUCCESS 2222 ");

						if(mArrMsgIndexData.isMembershipIndexLoaded){
							mCardSyncData.isMembershipIndexLoaded = mArrMsgIndexData.isMembershipIndexLoaded;
							mCardSyncData.mArrayMembershipIndex = mArrMsgIndexData.mArrayMembershipIndex;
							Logger.debug(tag, " NEW_MSG_GET_CARD_INDEX_SUCCESS 22222221111111111 mCardSyncData.mArrayMembershipIndex : "+mCardSyncData.mArrayMembershipIndex);
						}
						if(mArrMsgIndexData.isCreditIndexLoaded){
							mCardSyncData.isCreditIndexLoaded = mArrMsgIndexData.isCreditIndexLoaded;
							mCardSyncData.mArrayCreditIndex = mArrMsgIndexData.mArrayCreditIndex;
						}
						Logger.debug(tag, " NEW_MSG_GET_CARD_INDEX_SUCCESS 22222221111111111 ");

						if(mCardSyncData.intMembershipCount > 0 && !mCardSyncData.isMembershipIndexLoaded){
							Logger.debug(tag, " NEW_MSG_GET_CARD_INDEX_SUCCESS 33333 ");
							requestCardIndexList(true);
						}else {
							Logger.debug(tag, "NEW_MSG_GET_CARD_COUNT_SUCCESS 666666666666666");
							if(mCardSyncData.intCreditCount != 0 && mCardSyncData.mArrayCreditIndex.size() > 0){
								Logger.debug(tag, "NEW_MSG_GET_CARD_COUNT_SUCCESS ggggg");
								mCardSyncData.isCreditSyncing = true;
								requestCardRecord(false, mCardSyncData.mArrayCreditIndex.get(mCardSyncData.intCreditGetCount));
							}else{
								Logger.debug(tag, "NEW_MSG_GET_CARD_COUNT_SUCCESS 7777777");
								mCardSyncData.isMembershipSyncing = true;
								requestCardRecord(true, mCardSyncData.mArrayMembershipIndex.get(mCardSyncData.intMembershipGetCount));
							}
						}

						break;
					case 1123: // card index failed
						if(!mCardSyncData.isCreditIndexLoaded){
							requestCardIndexList(false);
						}else{
							if(mCardSyncData.intMembershipCount > 0){
								requestCardIndexList(true);
							}else{
								Message.obtain(writeHandler, 1124).sendToTarget();
							}
						}
						break;

					case 1124: // card data received
						CardSyncData mData = (CardSyncData) msg.obj;
						Logger.debug(tag, "NEW_MSG_GET_CARD_DATA_SUCCESS");

						if(mData.creditCard != null && mData.isCreditCardValid){
							cardList_credit.add(mData.creditCard);
						}else if(mData.membershipCard != null && mData.isMembershipCardValid){
							cardList_membership.add(mData.membershipCard);
						}

						if(mCardSyncData.isCreditSyncing){
							mCardSyncData.intCreditGetCount ++ ;
							Logger.debug(tag, "NEW_MSG_GET_CARD_DATA_SUCCESS  intCreditGetCount  : "+mCardSyncData.intCreditGetCount);
							Logger.debug(tag, "NEW_MSG_GET_CARD_DATA_SUCCESS  mArrayCreditIndex size  : "+mCardSyncData.mArrayCreditIndex.size());
							if(mCardSyncData.intCreditGetCount < mCardSyncData.mArrayCreditIndex.size()){
								Logger.debug(tag, "NEW_MSG_GET_CARD_DATA_SUCCESS   1111 requestGetCardData");
								mCardSyncData.isCreditSyncing = true;
								requestCardRecord(false, mCardSyncData.mArrayCreditIndex.get(mCardSyncData.intCreditGetCount));
							}else{
								Logger.debug(tag, "NEW_MSG_GET_CARD_DATA_SUCCESS   membership");
								if(cardList_credit != null && cardList_credit.size() > 0){
									Logger.debug(tag, "NEW_MSG_GET_CARD_DATA_SUCCESS   membership setCardDBArrayInput");
									addCards(cardList_credit, false);
								}
								mCardSyncData.isCreditSyncing = false;
								if(mCardSyncData.intMembershipCount > 0 && mCardSyncData.mArrayMembershipIndex.size() > 0){
									Logger.debug(tag, "NEW_MSG_GET_CARD_DATA_SUCCESS   2222");
									mCardSyncData.isMembershipSyncing = true;
									requestCardRecord(true, mCardSyncData.mArrayMembershipIndex.get(mCardSyncData.intMembershipGetCount));
								}else{
									Message.obtain(writeHandler, 1124).sendToTarget();
								}
							}
						}else if(mCardSyncData.isMembershipSyncing){
							Logger.debug(tag, "NEW_MSG_GET_CARD_DATA_SUCCESS   3333");
							mCardSyncData.intMembershipGetCount ++ ;
							if(mCardSyncData.intMembershipCount != 0 && mCardSyncData.intMembershipGetCount < mCardSyncData.mArrayMembershipIndex.size()){
								Logger.debug(tag, "NEW_MSG_GET_CARD_DATA_SUCCESS   mCardSyncData.mArrayMembershipIndex.get(mCardSyncData.intMembershipGetCount) : "+mCardSyncData.mArrayMembershipIndex.get(mCardSyncData.intMembershipGetCount));
								requestCardRecord(true, mCardSyncData.mArrayMembershipIndex.get(mCardSyncData.intMembershipGetCount));
							}else{
								if(cardList_membership != null && cardList_membership.size() > 0){
									Logger.debug(tag, "NEW_MSG_GET_CARD_DATA_SUCCESS 23333333: ");
									addCards(cardList_membership, true) ;
								}
								Logger.debug(tag, "NEW_MSG_GET_CARD_DATA_SUCCESS 23333333 mWriteHandler : "+writeHandler);
								Message.obtain(writeHandler, 1124).sendToTarget();
							}
						}
						break;
					case 1125: // card data failed
						if(msg.obj != null){
							Logger.debug(tag, "NEW_MSG_GET_CARD_DATA_SUCCESS 23333333 NEW_MSG_GET_CARD_DATA_FAIL  1111 : ");
							CardResult mCardResult = (CardResult)msg.obj;
							Message.obtain(writeHandler, 1125, mCardResult).sendToTarget();
						}else{
							Logger.debug(tag, "NEW_MSG_GET_CARD_DATA_SUCCESS 23333333 NEW_MSG_GET_CARD_DATA_FAIL 2222 : ");
							Message.obtain(writeHandler, 1125).sendToTarget();
						}
						break;

					default:
						break;
				}
			}
		};

		mCardSyncData = new CardSyncData();
		requestStatus();
	}

	private void performSettingsRequest(List<byte[]> payload, ReceiveBuffer rbuf) {
		if(mBluetoothService == null) {
			Logger.info(tag, "wait bluetooth service");
			return;
		}

		if(bleRequest != null) {
			bleRequest.cancel();
		}
		CardPacketRequest request = new CardPacketRequest(payload, rbuf, new ResponseCallback() {
			@Override
			public void onSuccess() {

			}

			@Override
			public void onError(int error) {
				log("----  2222 RX raw ---");
				log("ERROR "+error);
				log("---------------");
				if(writeHandler != null) {
					Message.obtain(writeHandler, 1127).sendToTarget();
				}
				bleRequest = null;
			}

			@Override
			public void onResponse(Object obj) {
				String rx = (String) obj;
				log("---- RX raw ---");
				log(rx);
				log("---------------");
				if(writeHandler != null) {
					// the status word leads the reply: only a first byte 90 is success
					if(rx.startsWith("90")) {
						String[] strArr = rx.split(" ");
						String strIndex = "";
						// tokens 4 and 5 carry the main card index
						for (int mIndex = 4; mIndex < 6; mIndex++) {
							byte[] byteStr = HexUtil.hexToBytes(strArr[mIndex]);
							try {
								strIndex += new String(byteStr, "UTF-8");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}

						}
						Logger.info(tag, "onResponse maincardIndex : "+strIndex);
						int mainCardIndex = Integer.valueOf(strIndex);
						String strResult = "";
						int intCount = 0;
						for (String str : strArr) {
							byte[] byteStr = HexUtil.hexToBytes(str);
							if(intCount >1){
								try {
									strResult += new String(byteStr, "UTF-8");
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}

							}
							intCount ++;
						}

						BleStatus mData = new BleStatus();
						if(strResult.length() > 2){
							try {
								mData.intPasswordSet = Integer.valueOf(strResult.substring(0, 1));
								Logger.debug(tag, "onResponse mData.intPsswordSet  : "+ mData.intPasswordSet);
								mData.intBleMode = Integer.valueOf(strResult.substring(1, 2));
								Logger.debug(tag, "onResponse mData.intBleMode  : "+ mData.intBleMode);
								mData.intMainCard = Integer.valueOf(strResult.substring(2, 4));
								Logger.debug(tag, "onResponse mData.intBleMode  : "+ mData.intBleMode);
								int intDataCount = Integer.valueOf(strResult.substring(4, 6));
								mData.intMainCard = mainCardIndex;
								Logger.debug(tag, "onResponse mData.intMainCard  : "+ mData.intMainCard);
								mData.strDeviceName = strResult.substring(6, (6+intDataCount));
								Logger.debug(tag, "onResponse mData.strDeviceName : "+mData.strDeviceName );
								if(((6+intDataCount)) < strResult.length()){
									int intCardNumberHide = Integer.valueOf(strResult.substring((6+intDataCount), strResult.length()));
									Logger.debug(tag, "onResponse mData.strDeviceName : "+intCardNumberHide );
									if(intCardNumberHide == 0){
										mData.isCardNumberHide = true;
									}else{
										mData.isCardNumberHide = false;
									}
									Logger.debug(tag, "onResponse mmData.isCardNumberHide : "+mData.isCardNumberHide);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						Message.obtain(writeHandler, 1126, mData).sendToTarget();
					} else {
						Message.obtain(writeHandler, 1127).sendToTarget();

					}
				}
				bleRequest = null;
			}

		});

		request.setTransportListener(mTransportlistener);
		request.start(mBluetoothService);
		bleRequest = request;
	}

	public void requestCardNumberHide(boolean hide) {
		List<byte[]> packetList = CardCommands.makeCardNumberHideSet(hide);
		ReceiveBuffer buffers = BufferFactory.newBufferC7();

		new CreditSender(context).sendCommand(packetList,buffers,mBluetoothService,writeHandler);
	}

	// raw traffic output is disabled
	private void log(String msg) {
	}

	public interface EmptyCallback {
		
	}

	public interface BatteryCallback {
		public void onSuccessListener(String version);
		public void onFailListener();
	}

}
