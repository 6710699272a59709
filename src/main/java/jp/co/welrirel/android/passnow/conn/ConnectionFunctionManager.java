/*
 * Keeps a registry of active functions: a map from function number to a FunctionState holding the
 * connection thread, the role it came from, its status, connection status, sender flag and the
 * items to send. Callers register a function with setNewFunction, attach a thread with
 * startBluetoothThread, startWifiThread or setThreadToFunction, update its status and items, and
 * finally drop it with clearFunction or with clearAllFunctions, which also cancels the threads.
 * conflictJudge reads this registry to rate a new request against what is already registered. One
 * shared instance is reached through getInstance, but the constructor is public, so callers can
 * also create separate registries.
 */
package jp.co.welrirel.android.passnow.conn;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;

import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;

import jp.co.welrirel.android.passnow.util.DebugLog;
import jp.co.welrirel.android.passnow.util.FileUtils;
import jp.co.welrirel.android.passnow.notify.NotifyItemData;

/**
 * Registry of active functions, keyed by function number and holding one FunctionState each. Every
 * public method is synchronized on this instance, so internal calls such as isExistFunction from
 * conflictJudge re-enter the same lock.
 */
public class ConnectionFunctionManager {
	/**
	 * Created lazily by getInstance. That method is static synchronized, so it locks the class
	 * object and not the instance lock used by the other methods.
	 */
	private static ConnectionFunctionManager instance = null;

	/**
	 * Holds at most one state per function number. It is package-private, so code in the same
	 * package can reach it directly as well as through the synchronized methods.
	 */
	HashMap<Integer, FunctionState> functions = new HashMap<Integer, FunctionState>();

	public ConnectionFunctionManager() {
		functions.clear();
	}

	/**
	 * Locking on the class means two threads calling this for the first time cannot both see null
	 * and create two instances.
	 */
	public synchronized static ConnectionFunctionManager getInstance() {
		if (instance == null) {
			instance = new ConnectionFunctionManager();
		}
		return instance;
	}
	
	
	
	/**
	 * An unregistered function returns 0, the same value setNewFunction stores for a new entry, so
	 * callers cannot tell the two apart.
	 */
	public synchronized int getConnectStatus(int function) {
		int ret = 0;
		FunctionState state = functions.get(function);
		if (state != null) {
			ret = state.connectStatus;
		}
		if (DebugLog.debugEnabled) {DebugLog.logDebug("getConnectStatus() " + "function="
						+ DebugLog.describeMessageType(function) + " return=" + DebugLog.describeConnection(ret));}
		return ret;
	}
	
	
	// Decides how a requested action relates to the functions currently registered.
	public synchronized int conflictJudge(Bundle bundle, int operation) {
		// If the map is empty, neither size branch runs and the result stays 0.
		int result = 0;

		// The size is read once. Exactly one function uses the per-operation rules below, and more
		// than one uses the short rule set further down.
		int functionSize = getFunctionMapSize();

		if (DebugLog.debugEnabled) {
			DebugLog.logDebug("conflictJudge() " + "action=" + DebugLog.describeMessageType(operation)
					+ " size=" + functionSize);
		}

		if (functionSize == 1) {

			// Operations without a case give 1. A case whose conditions all fail leaves 0, for
			// example operation 15 while isUsingWiFiByFunction is true.
			switch (operation) {
			case 3:
  				// Operation 3 gives 2 while Wi-Fi is in use or function 7 is registered, and 1
  				// otherwise.
  				if (isUsingWiFiByFunction()) {
					result = 2;
				} else {
					if (isExistFunction(7)) {
						result = 2;
					} else {
						result = 1;
					}
				}
				break;

			case 4:
				{
				    // With function 4, 19 or 5 registered, the bundle decides: status 0 and retry
				    // count 9 give 4, and retry count 10 gives 5. Bundle.getInt returns 0 for a
				    // missing key, so an absent status or count reads as 0. The bundle must be
				    // non-null on this path.
				    if (isExistFunction(4)
						    || isExistFunction(19)
						    || isExistFunction(5)) {
						int inStatus =  bundle.getInt("passnow_incoming_status");
						int inRetryCount = bundle.getInt("passnow_incoming_retrycount");
					   if (inStatus == 0
    						   && inRetryCount < 10) {
			               result = 4;
					   } else {
					       result = 5;
					   }
					} else if (isExistFunction(7)
							|| isExistFunction(20)) {
						int inStatus =  bundle.getInt("passnow_incoming_status");
						int inRetryCount = bundle.getInt("passnow_incoming_retrycount");
					    if (inStatus == 1
							    && inRetryCount < 10) {	    
						    result = 4;
					    } else {
					        result = 5;
					    }
					}
				    else if (!isUsingWiFiByFunction()) {
					    result = 1;
				    }
			    	
		 		}
			break;
			
			case 5:
				// While Wi-Fi is in use, operation 5 leaves 0.
				if (!isUsingWiFiByFunction()) {
					// The item is read only on the branch with function 4 registered and function
					// 5 absent. There its package name is used, so the bundle must carry a
					// NotifyItemData under this key.
					NotifyItemData notifyItemData = (NotifyItemData) bundle.get("passnow_notify_itemdata");
					if (isExistFunction(5)) {
						result = 4;
					} else {
						if (isExistFunction(4) && FileUtils.isDialerPackage(notifyItemData.getPackageName())) {
							result = 4;
						} else {
							result = 1;
						}
					}
				}
				break;

			case 6:
				if (isUsingWiFiByFunction()) {
					result = 2;
				} else {
					result = 1;
				}
				break;

			// For 12 and 13 alike: 1 when not registered, 4 when registered with a thread
			// attached, and 5 when registered with no thread yet.
			case 12:
				if (isExistFunction(12)) {
					if (getThreadFromFunction(12) != null) {
						result = 4;
					} else {
						result = 5;
					}
				} else {
					result = 1;
				}
				break;

			case 13:
				if (isExistFunction(13)) {
					if (getThreadFromFunction(13) != null) {
						result = 4;
					} else {
						result = 5;
					}
				} else {
					result = 1;
				}
				break;

			case 15:
				if (!isUsingWiFiByFunction()) {
					result = 1;
				}
				break;
				
			case 19:
				if (isExistFunction(4)
					|| isExistFunction(5)) {
					// A missing retry key reads as 0, so it counts as below the limit of 10 and
					// gives 4.
					if (bundle.getInt("message_retrycount") < 10) {
						result = 4;
					} else {
						result = 5;
					}
				} else if (!isUsingWiFiByFunction()) {
					result = 1;
				}
				break;
				
			case 21:
				// Operation 21 gives 2 regardless of what is registered.
				result = 2;
				break;
			default:
				result = 1;
				break;
			}
		} else if (functionSize > 1) {
			if (DebugLog.debugEnabled) {
				DebugLog.logWarning("conflictJudge() size > 1");
			}
			// With more than one function, only operation 13 is checked. It gives 4 only when
			// function 13 holds a ConnectionThread; no thread, or another thread type, gives 1.
			switch (operation) {
			case 13:
				if (getContinuousThreadFromFunction(13) != null) {
					result = 4;
				} else {
					result = 1;
				}
				break;
			default:
				result = 1;
				break;
			}
		}

		if (DebugLog.debugEnabled) {DebugLog.logDebug("conflictJudge() " + "result=" + DebugLog.describeConflictState(result));}

		return result;
	}

	

    /**
     * The log tag reads startConnectedThread. No sender flag is passed on this path, and device
     * must be non-null because its address is read.
     */
    public synchronized Thread startBluetoothThread(
			 Context context,
    		 BluetoothSocket socket,
    		 BluetoothDevice device,
    		 ConnectionInfo items,
    		 ConnectionType source,
    		 int function) {
    	if (DebugLog.debugEnabled) {
    		DebugLog.logDebug("startConnectedThread()" + "[BT] " + "socket=" + socket
					+ " function=" + DebugLog.describeMessageType(function) + " source=" + source);
    	}

    	AbstractConnectionThread thread = null;

    	thread = new PairConnection(context, socket, device.getAddress(), items);

    	// The thread starts before it is recorded, so it runs even if the function is not
    	// registered.
    	thread.start();

    	if (DebugLog.debugEnabled) {
    		DebugLog.logDebug("startConnectedThread()" + "[BT] " + "create OperationThread -- thread=" + thread);
    	}

    	// For an unregistered function, the thread is returned but not stored, so
    	// clearAllFunctions will not cancel it. The state is changed in place, and put stores the
    	// same object under the same key.
    	FunctionState state = functions.get(function);
    	if (state != null) {
    		state.thread = thread;
    		state.source = source;
    		functions.put(function, state);
    	}


    	return thread;
    }

    public synchronized Thread startWifiThread(
			 Context context,
    		 Socket socket,
    		 String destAddress,
    		 ConnectionInfo items,
    		 ConnectionType source,
    		 int function) {
    	if (DebugLog.debugEnabled) {
    		DebugLog.logDebug("startConnectedThread()" + "[WF] " + "socket=" + socket
					+ " function=" + DebugLog.describeMessageType(function) + " source=" + source);
    	}

    	AbstractConnectionThread thread = null;

		// Sender role comes from items.getEffectiveMode(), which may differ from the function
		// parameter. An unregistered function yields false. items must be non-null.
		boolean isSender = isSender(items.getEffectiveMode());
    	// Unlike the Bluetooth path, this path passes a sender flag and takes the destination
    	// address as a string.
    	thread = new PairConnection(context, socket, isSender, destAddress, items);
    	thread.start();

    	if (DebugLog.debugEnabled) {
    		DebugLog.logDebug("startConnectedThread()" + "[WF] " + "create OperationThread -- thread=" + thread);
    	}

    	// Storing works as in startBluetoothThread: it is skipped when the function has no entry.
    	FunctionState state = functions.get(function);
    	if (state != null) {
    		state.thread = thread;
    		state.source = source;
    		functions.put(function, state);
    	}


    	return thread;
    }
    
    
    /**
     * The iterator reads the live key set after the lock is released. A change to the map during
     * iteration makes HashMap's fail-fast iterator throw ConcurrentModificationException.
     */
    public synchronized Iterator<Integer> getFunctionKeys() {
        return functions.keySet().iterator();
    }
    
    
    public synchronized void setConnectStatus(int function, int status) {
    	if (DebugLog.debugEnabled) {
    		DebugLog.logDebug("setConnectStatus() function=" + DebugLog.describeMessageType(function)
					+ " status=" + DebugLog.describeConnection(status));
    	}

    	// Does nothing for an unregistered function, so setNewFunction must run first.
    	FunctionState state = functions.get(function);
		if (state != null) {
			state.connectStatus = status;
    		functions.put(function, state);
		}
    }
    
    
    public synchronized void setNewFunction(
    		int function,
    		int status,
    		boolean isSend) {
    	if (DebugLog.debugEnabled) {
    		DebugLog.logDebug("setNewFunction()" + " function=" + DebugLog.describeMessageType(function)
					+ " status=" + DebugLog.describeStatus(status) + " isSend=" + isSend);
    	}

    	// Replaces any existing entry for this function. The old thread and items are dropped
    	// without cancelling the thread. The new entry starts with no thread, source NOTBOOT,
    	// connectStatus 0 and null items.
    	FunctionState state = new FunctionState();
		state.thread = null;
		state.source = ConnectionType.NOTBOOT;
		state.status = status;
		state.isSend = isSend;
		state.connectStatus = 0;


    	functions.put(function, state);
    }
    
    
    public synchronized void setThreadToFunction(
    		int function,
    		AbstractConnectionThread thread) {
    	if (DebugLog.debugEnabled) {
    		DebugLog.logDebug("setThreadsToFunction()"
					+ " " + "function=" + DebugLog.describeMessageType(function));
    	}

    	// The thread is stored but not started, and source keeps its previous value. An absent
    	// function is only logged.
    	FunctionState state = functions.get(function);
		if (state != null) {
			state.thread = thread;
			functions.put(function, state);
		} else {
	    	if (DebugLog.debugEnabled) {
	    		DebugLog.logDebug("setThreadsToFunction()"
						+ " " + "function=" + DebugLog.describeMessageType(function) + " not exists");
	    	}
		}
    }
    
    public synchronized void setSendItemsToFunction(int function, ConnectionInfo items) {
    	if (DebugLog.debugEnabled) {
    		DebugLog.logDebug("setSendItemsToFunction()"
					+ " " + "function=" + DebugLog.describeMessageType(function));
    	}

    	// Items are what getSendItemsFromFunction and getSendItemsFromStatus later return. They
    	// are ignored if the function has no entry.
    	FunctionState state = functions.get(function);
		if (state != null) {
			state.items = items;
			functions.put(function, state);
		} else {
	    	if (DebugLog.debugEnabled) {
	    		DebugLog.logDebug("setSendItemsToFunction()"
						+ " " + "function=" + DebugLog.describeMessageType(function) + " not exists");
	    	}
		}
    }
    
    
    public synchronized int getFunctionMapSize() {
    	if (DebugLog.debugEnabled) {
    		DebugLog.logDebug("getFunctionMapSize()" + " size=" + functions.size());
    	}
    	return functions.size();
    }
    
    public synchronized ConnectionInfo getSendItemsFromFunction(int function) {
    	ConnectionInfo result = null;

    	// Returns null both when the function is absent and when no items were set.
    	FunctionState state = functions.get(function);
    	if (state != null) {
    		result = state.items;
    	}

    	if (DebugLog.debugEnabled) {
    		DebugLog.logDebug("getSendItemsFromFunction()"
					+ " " + "function=" + DebugLog.describeMessageType(function) + " result=" + result);
    	}

    	return result;
    }
    
    
    public synchronized void setStatusToFunction(int function, int status) {
    	if (DebugLog.debugEnabled) {
    		DebugLog.logDebug("setStatusToFunction()" + " function=" + DebugLog.describeMessageType(function)
					+ " status=" + DebugLog.describeStatus(status));
    	}

    	// Logs the old and new status before overwriting. An unregistered function is left
    	// unchanged.
    	FunctionState state = functions.get(function);
    	if (state != null) {
    		if (DebugLog.debugEnabled) {
        		DebugLog.logDebug("setStatusToFunction()"
						+ " " + "function=" + DebugLog.describeMessageType(function)
                        + " status=" + DebugLog.describeStatus(state.status) + " -> " + DebugLog.describeStatus(status));
    		}
    		state.status = status;
    		functions.put(function, state);
    	}

    }
    
    
    public synchronized AbstractConnectionThread getThreadFromFunction(
    		int function) {
    	AbstractConnectionThread thread = null;

    	// Returns null when the function is absent or has no thread. Only a non-null result is
    	// logged.
    	FunctionState state = functions.get(function);
    	if (state != null) {
    		thread = state.thread;
    	}

    	if (DebugLog.debugEnabled) {
    		if (thread != null) {
        		DebugLog.logDebug("getThreadFromFunction()"
						+ " " + "function=" + DebugLog.describeMessageType(function) + " size=" + functions.size() + " result=" + thread);
    		}
    	}

    	return thread;
    }
    
    public synchronized void changeFunctionKey(int oldFunction, int newfunction) {
    	if (DebugLog.debugEnabled) {
    		DebugLog.logDebug("changeFunctionKey()"
				+ " oldfunction=" + DebugLog.describeMessageType(oldFunction)
				+ " newfunction=" + DebugLog.describeMessageType(newfunction));
    	}

		// Moves the whole state, including its thread, to the new key, replacing any entry already
		// there. For example, old 4 and new 19 leave no key 4. When the keys are equal, remove
		// followed by put restores the same entry.
		FunctionState state = functions.get(oldFunction);
		if (state != null) {
    		if (DebugLog.debugEnabled) {DebugLog.logDebug("changeFunctionKey() changed function");}
			functions.remove(oldFunction);
			functions.put(newfunction, state);
		}
    }
    
    // True only when the map is not empty and holds no functions other than 12 and 13.
    public synchronized boolean isOnlyDefaultFunctions() {
    	// An empty map gives false. Keys {12, 13} give true, and keys {12, 4} give false at 4.
    	if (!functions.isEmpty()) {
    		Iterator<Integer> iterator = functions.keySet().iterator();

    		while (iterator.hasNext()) {
    			int nextKey = iterator.next();
				if (nextKey != 12
						&& nextKey != 13) {
    				return false;
				}
    		}

    		return true;
    	}

    	return false;
    }

    
    /**
     * Only ConnectionThread instances are returned. A plain AbstractConnectionThread yields null.
     */
    public synchronized ConnectionThread getContinuousThreadFromFunction(
    		int function) {
    	ConnectionThread continThread = null;

    	AbstractConnectionThread thread = null;

    	// The lookup mirrors getThreadFromFunction, with an added type filter.
    	FunctionState state = functions.get(function);
    	if (state != null) {
    		thread = state.thread;
    		if ((thread != null)) {
    			if (thread instanceof ConnectionThread) {
    				continThread = (ConnectionThread) thread;
    			}
    		}
    	}

    	if (DebugLog.debugEnabled) {
    		if (continThread != null) {
        		DebugLog.logDebug("getContinuousThreadFromFunction()"
        				+ " " + "function=" + DebugLog.describeMessageType(function) + " size=" + functions.size()
						+ " result=" + thread);
    		}
    	}

    	return continThread;
    }
    
    
    
    /**
     * Only ConnectionThread instances receive the disconnect signal. Other threads are ignored.
     */
    public synchronized void disconnectContinuousThread(int function, int requestType) {
    	// The call re-enters this instance's lock, so the lookup and the signal happen without
    	// another caller changing the entry in between.
    	AbstractConnectionThread thread = getThreadFromFunction(function);
		if (thread != null) {
			if (thread instanceof ConnectionThread) {
				thread.handleDisconnectSignal(requestType);
			}
		}
    }


    // Checks whether function 1000, 13 or 7 currently has status 2.
    public synchronized boolean isUsingWiFiByFunction() {
        if (DebugLog.debugEnabled) {DebugLog.logDebug("isUsingWiFiByFunction()");}
        boolean result = false;
        // Every key is scanned without an early exit. Function 13 with status 2 gives true, while
        // function 4 with status 2 is ignored.
        Iterator<Integer> iterator = functions.keySet().iterator();
        while (iterator.hasNext()) {
            int targetKey = iterator.next();
            if (DebugLog.debugEnabled) {
                DebugLog.logDebug("isUsingWiFiByFunction()"+ " targetKey=" + DebugLog.describeMessageType(targetKey));
            }
            if (targetKey == 1000
            		|| targetKey == 13
            		|| targetKey == 7) {
                FunctionState state = functions.get(targetKey);
                if (state != null) {
                    if (DebugLog.debugEnabled) {DebugLog.logDebug("isUsingWiFiByFunction() status=" + DebugLog.describeStatus(state.status));}
                    if (state.status == 2) {
                        result = true;
                    }
                }
            }
        }
        if (DebugLog.debugEnabled) {DebugLog.logDebug("isUsingWiFiByFunction() result=" + result);}
        return result;
    }

    public synchronized void clearAllFunctions() {
    	if (DebugLog.debugEnabled) {
    		DebugLog.logDebug("clearAllFunctions()");
    	}

    	// Each thread is cancelled, and a ConnectionThread also gets disconnect signal 0, all
    	// under the lock. The map is emptied only after the loop, because removing entries during
    	// iteration would break the iterator.
    	Iterator<Integer> iterator = functions.keySet().iterator();

    	while (iterator.hasNext()) {
    		int key = iterator.next();
    		FunctionState state = functions.get(key);
    		if (DebugLog.debugEnabled) {DebugLog.logDebug("clearAllFunctions() function=" + DebugLog.describeMessageType(key) + " thread="
    				+ state.thread);}

    		if (state.thread != null) {
    			AbstractConnectionThread thread = state.thread;
    			thread.cancel();

    			if (thread instanceof ConnectionThread) {
					thread.handleDisconnectSignal(0);
    			}
    		}
    	}

    	functions.clear();
    	if (DebugLog.debugEnabled) {
    		DebugLog.logDebug("clearAllFunctions() " + "End");
    	}
    }
    
    public synchronized void clearFunction(int function) {
    	if (DebugLog.debugEnabled) {
    		DebugLog.logDebug("clearFunction()" + " function=" + DebugLog.describeMessageType(function));
    	}
    	// Only the entry is removed. Its thread, if any, is neither cancelled nor signalled.
    	functions.remove(function);
    }
    
    /**
     * Selector: 0 checks functions 12 and 13, 1 only 12, and 2 only 13. Any other value gives
     * false. Only presence is tested, not whether a thread exists.
     */
    public synchronized boolean isAnyFunctionRunning(int function) {
    	if (!functions.isEmpty()) {
    		for (Integer key : functions.keySet()) {
                if (function == 0 || function == 1) {
                    if (key == 12) {
                        return true;
                    }
                }
                if (function == 0 || function == 2) {
                    if (key == 13) {
                        return true;
                    }
                }
    		}
    	}

    	return false;
    }

    /**
     * Uses the same selector as isAnyFunctionRunning but also requires the function to hold a
     * ConnectionThread.
     */
    public synchronized boolean isAnyFunctionConnected(int function) {
    	if (!functions.isEmpty()) {
    		for (Integer key : functions.keySet()) {
                if (function == 0 || function == 1) {
                    if (key == 12
                    		&& getContinuousThreadFromFunction(key) != null) {
                        return true;
                    }
                }
                if (function == 0 || function == 2) {
                    if (key == 13
                    		&& getContinuousThreadFromFunction(key) != null) {
                        return true;
                    }
                }
    		}
    	}

    	return false;
    }
    
    public synchronized int getFunctionFromStatus(int status) {
    	int result = 0;
    	if (DebugLog.debugEnabled) {DebugLog.logDebug("getFunctionFromStatus() status=" + DebugLog.describeStatus(status));}
    	// Every key is scanned, so the last match in HashMap iteration order wins, and that order
    	// is not defined. If two functions share a status, either may be returned. No match
    	// returns 0.
    	for (Integer key : functions.keySet()) {
    		int nextKey = key;
    		FunctionState state = functions.get(nextKey);
    		if (DebugLog.debugEnabled) {DebugLog.logDebug("getFunctionFromStatus() key=" + DebugLog.describeMessageType(nextKey) + " status="
    				+ DebugLog.describeStatus(state.status));}
    		if (state.status == status) {
    			result = nextKey;
    		}
    	}
    	if (DebugLog.debugEnabled) {DebugLog.logDebug("getFunctionFromStatus() result=" + DebugLog.describeMessageType(result));}
    	return result;
    }

    /**
     * Same last-match rule as getFunctionFromStatus. Returns null when no status matches.
     */
    public synchronized ConnectionInfo getSendItemsFromStatus(int status) {
    	ConnectionInfo result = null;
    	if (DebugLog.debugEnabled) {DebugLog.logDebug("getSendItemsFromStatus() status=" + DebugLog.describeStatus(status));}
    	for (Integer key : functions.keySet()) {
    		int nextKey = key;
    		FunctionState state = functions.get(nextKey);
    		if (DebugLog.debugEnabled) {DebugLog.logDebug("getSendItemsFromStatus() key=" + DebugLog.describeMessageType(nextKey)
    				+ " status=" + DebugLog.describeStatus(state.status));}
    		if (state.status == status) {
    			result = state.items;
    		}
    	}
    	if (DebugLog.debugEnabled) {DebugLog.logDebug("getSendItemsFromStatus() result=" + result);}
    	return result;
    }
    
    public synchronized int getStatusFromFunction(int function) {
    	int result = 0;
    	if (DebugLog.debugEnabled) {DebugLog.logDebug("getStatusFromFunction() function=" + DebugLog.describeMessageType(function));}
    	// Returns 0 for an unregistered function.
    	FunctionState state = functions.get(function);
    	if (state != null) {
    		result = state.status;
    	}
    	if (DebugLog.debugEnabled) {DebugLog.logDebug("getStatusFromFunction() result=" + DebugLog.describeStatus(result));}
    	return result;
    }
    
    
 
    public synchronized boolean isExistFunction(int function) {
    	boolean result = false;
    	// A full scan that gives the same answer as functions.containsKey(function).
    	Iterator<Integer> iterator = functions.keySet().iterator();
    	while (iterator.hasNext()) {
    		int nextKey = iterator.next();
    		if (nextKey == function) {
    			result = true;
    		}
    	}


    	if (DebugLog.debugEnabled) {
    		DebugLog.logDebug("isExistFunction() "
					+ "function=" + DebugLog.describeMessageType(function) + " result=" + result);
    	}

    	return result;
    }

    public synchronized boolean isExistStatus(int status) {
    	boolean result = false;
    	if (DebugLog.debugEnabled) {DebugLog.logDebug("isExistStatus() status=" + DebugLog.describeStatus(status));}
    	// True if any registered function has this status, however many do.
    	for (Integer key : functions.keySet()) {
    		int nextKey = key;
    		FunctionState state = functions.get(nextKey);
    		if (DebugLog.debugEnabled) {DebugLog.logDebug("isExistStatus() key=" + DebugLog.describeMessageType(nextKey)
    				+ "status=" + DebugLog.describeStatus(state.status));}
    		if (state.status == status) {
    			result = true;
    		}
    	}
    	if (DebugLog.debugEnabled) {DebugLog.logDebug("isExistStatus() result=" + result);}
    	return result;
    }

    
    public synchronized boolean isSender(int function) {
    	boolean result = false;

    	FunctionState state = functions.get(function);
    	// An unregistered function gives false, just as a function registered with isSend false
    	// does.
    	if (state != null) {
    		result = state.isSend;
    	}

    	if (DebugLog.debugEnabled) {
    		DebugLog.logDebug("isSender() "
					+ "function=" + DebugLog.describeMessageType(function) + " result=" + result);
    	}

    	return result;
    }
    
    
    /**
     * Sends the same disconnect signal to the threads of functions 12 and 13, for ConnectionThread
     * instances only.
     */
    public synchronized void disconnectConnectionThreads(int requestType) {
		// Each function is checked on its own, so a missing function 12 does not stop function 13
		// from being signalled.
		AbstractConnectionThread thread = getThreadFromFunction(
        		12);
		if (thread != null) {
			if (thread instanceof ConnectionThread) {
				thread.handleDisconnectSignal(requestType);
			}
		}
        thread = getThreadFromFunction(
        		13);
		if (thread != null) {
			if (thread instanceof ConnectionThread) {
				thread.handleDisconnectSignal(requestType);
			}
		}
    }
 
}
