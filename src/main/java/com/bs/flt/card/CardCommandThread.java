/*
 * A worker thread with its own Looper that runs CepService reader calls off the caller's thread. A
 * caller sets the reply Handler and reader with setReplyTarget, starts the thread, and then posts
 * Messages to getWorkerHandler. Each request's what value picks a reader call, and the reply goes
 * to replyHandler with the same what value. Most replies carry the result under KEY_RESULT_CODE in
 * the request's own bundle. An exception turns into a reply carrying only 0xFF00, and an unknown
 * what value gets OPCODE_ERROR with no data.
 */
package com.bs.flt.card;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.e.cep.CepService;

public class CardCommandThread extends Thread implements CardProtocolConstants, CommandCodes{
	
	/**
	 * Stays null until run creates it on this thread, so callers must wait until the thread is
	 * running before they post.
	 */
	private Handler workerHandler = null;
	private Handler replyHandler = null;
	private CepService reader = null;
	
	/**
	 * Must be called before any message arrives, because handleMessage dereferences both fields
	 * without checks.
	 */
	public void setReplyTarget(Handler handler, CepService reader) {
		this.replyHandler = handler;
		this.reader = reader;
	}
	
	public Handler getWorkerHandler() {
		return workerHandler;
	}
    
    /**
     * Replies to a request the reader failed with the code 0xFF00 (other error) alone.
     */
    private void replyError(int what) {
    	// The reply carries only the code; none of the request's inputs come back with it.
    	Message msgReply = new Message();
    	Bundle bundle = new Bundle();
    	bundle.putInt(KEY_RESULT_CODE, 0xFF00);
    	msgReply.what = what;
    	msgReply.setData(bundle);
    	replyHandler.sendMessage(msgReply);
    }

    @Override
    public void run() {
    	// prepare must run before the Handler is built, because the Handler binds to this thread's
    	// Looper.
    	Looper.prepare();
    	
    	workerHandler = new Handler(Looper.myLooper()) {
    		@Override
    		public void handleMessage(Message msg) {
    			Message msgReply = new Message();
    			Bundle bundle = new Bundle();
    			int ret = -1;
    			switch(msg.what) {
    			case OPCODE_1:{
    				try {
    					Bundle inputBundle = msg.getData();
    					String token = inputBundle.getString(KEY_INPUT_1);
    					String idName = inputBundle.getString(KEY_INPUT_2);
    					String idCard = inputBundle.getString(KEY_INPUT_3);
    					String phone = inputBundle.getString(KEY_INPUT_4);
    					ret = reader.sendRecord(token, idName, idCard, phone);
    					// The reply reuses the request bundle, so the caller gets its own inputs
    					// back alongside the result code.
    					inputBundle.putInt(KEY_RESULT_CODE, ret);    					
        				msgReply.what = OPCODE_1;
        				msgReply.setData(inputBundle);
        		    	replyHandler.sendMessage(msgReply);
    				} catch (Exception e) {
    					// When the reader dies or throws, the caller still gets a reply: replyError.
    					e.printStackTrace();
    					replyError(msg.what);
    				}
    				break;
    			}
    			case OPCODE_2:
    			case OPCODE_3:
    			case OPCODE_4:
    			case OPCODE_5:{
    				try {
    					Bundle inputBundle = msg.getData();
    					String tagName = inputBundle.getString(KEY_INPUT_0);
    					// These four cases share the tag-name input and differ only in which
    					// reader call they make.
    					if(msg.what == OPCODE_2) {
        					ret = reader.queryValue(tagName);
        					msgReply.what = OPCODE_2;
    					} else if(msg.what == OPCODE_3) {
        					ret = reader.connect(tagName);
        					msgReply.what = OPCODE_3;
    					} else if(msg.what == OPCODE_4) {
        					ret = reader.disconnect(tagName);
        					msgReply.what = OPCODE_4;
    					} else if(msg.what == OPCODE_5) {
        					ret = reader.setEnabled(tagName, true);
        					msgReply.what = OPCODE_5;    					
    					}						
    					inputBundle.putInt(KEY_RESULT_CODE, ret);
        				msgReply.setData(inputBundle);
        		    	replyHandler.sendMessage(msgReply);
    				} catch (Exception e) {
    					e.printStackTrace();
    					replyError(msg.what);
    				}
    				break;
    			}
    			case OPCODE_6:{
    				try {
    					//获取读卡器服务版本
    					bundle.putString(ARG_KEY_6, reader.getVersion());
        				msgReply.what = OPCODE_6;
        				msgReply.setData(bundle);
        		    	replyHandler.sendMessage(msgReply);
    				} catch (Exception e) {
    					e.printStackTrace();
    					replyError(msg.what);
    				}
    				break;
    			}
    			case OPCODE_7:
    			case OPCODE_8:
    			case OPCODE_9:{
    				// A new 300-byte buffer is made for each request, and it is returned whole,
    				// not trimmed to the reader's output.
    				byte[] o_result = new byte[300];
    				try {
    					byte[] inputBytes = null;
    					Bundle inputBundle = msg.getData();
    					String tagName = inputBundle.getString(KEY_INPUT_0);
    					if(msg.what == OPCODE_7) {
    						inputBytes = inputBundle.getByteArray(ARG_KEY_7);
            				msgReply.what = OPCODE_7;
    					} else if(msg.what == OPCODE_8) {
    						inputBytes = inputBundle.getByteArray(ARG_KEY_8);
            				msgReply.what = OPCODE_8;
    					} else if(msg.what == OPCODE_9) {
    						inputBytes = inputBundle.getByteArray(ARG_KEY_9);
            				msgReply.what = OPCODE_9;
    					}
    					// If the bundle lacks the key for its case, inputBytes stays null and is
    					// passed on as it is.
    					ret = reader.transferData(tagName, inputBytes, o_result);
    					// Output bytes are attached only when ret is 0; on any other code the
    					// reply carries just the code.
    					if(ret == 0) {
    						inputBundle.putByteArray(KEY_RESULT_DATA, o_result);
    					}
    					inputBundle.putInt(KEY_RESULT_CODE, ret);
        				msgReply.setData(inputBundle);
        		    	replyHandler.sendMessage(msgReply);
    				} catch (Exception e) {
    					e.printStackTrace();
    					replyError(msg.what);
    				}
    				break;
    			}
    			case OPCODE_10:{
    				byte[] o_result = new byte[300];
    				try {
    					Bundle inputBundle = msg.getData();
    					String tagName = inputBundle.getString(KEY_INPUT_0);
    					// Same flow as OPCODE_7 to OPCODE_9, but the input bytes come from
    					// KEY_INPUT_5.
    					byte[] inputBytes = inputBundle.getByteArray(KEY_INPUT_5);
    					ret = reader.transferData(tagName, inputBytes, o_result);
    					if(ret == 0) {
    						inputBundle.putByteArray(KEY_RESULT_DATA, o_result);
    					}
    					inputBundle.putInt(KEY_RESULT_CODE, ret);
        				msgReply.what = OPCODE_10;
        				msgReply.setData(inputBundle);
        		    	replyHandler.sendMessage(msgReply);
    				} catch (Exception e) {
    					e.printStackTrace();
    					replyError(msg.what);
    				}
    				break;
    			}
    			case OPCODE_11:{
    				try {
    					//读卡器设备状态
    					bundle.putString(ARG_KEY_10, Integer.toString(reader.getStatus()));
        				msgReply.what = OPCODE_11;
        				msgReply.setData(bundle);
        		    	replyHandler.sendMessage(msgReply);
    				} catch (Exception e) {
    					e.printStackTrace();
    					replyError(msg.what);
    				}
    				break;
    			}
    			case OPCODE_12:{
    				try {
    					Bundle inputBundle = msg.getData();
    					String tagName = inputBundle.getString(KEY_INPUT_0);
    					byte[] startCepInput = inputBundle.getByteArray(ARG_KEY_11);
    					// The output is a fixed 20 bytes and, unlike cases 7 to 10, is attached
    					// whatever ret is.
    					byte[] startCepOutput = new byte[20];
    					ret = reader.transferData(tagName, startCepInput, startCepOutput);
    					inputBundle.putInt(KEY_RESULT_CODE, ret);
    					inputBundle.putByteArray(KEY_RESULT_DATA, startCepOutput);
        				msgReply.what = OPCODE_12;
        				msgReply.setData(inputBundle);
        		    	replyHandler.sendMessage(msgReply);
    				} catch (Exception e) {
    					e.printStackTrace();
    					replyError(msg.what);
    				}					
    				break;
    			}
    			default:
    				// No bundle is set, so the reply has neither a result code nor data.
    				msgReply.what = OPCODE_ERROR;
    				replyHandler.sendMessage(msgReply);
    				break;
    			}
    		}
    	};

    	// Blocks and dispatches messages until this Looper is quit; nothing in this class quits
    	// it.
    	Looper.loop();
    }
}
