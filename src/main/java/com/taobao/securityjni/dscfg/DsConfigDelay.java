/*
 * Runs a one-off task that fetches a value through ApiConnector with a DsCfgConnectorHelper and
 * registers it with DnameManager. It reports itself as delayed until 30 seconds after this class
 * was loaded.
 */
package com.taobao.securityjni.dscfg;

import com.taobao.securityjni.DnameManager;
import com.taobao.securityjni.connector.ApiConnector;
import com.taobao.securityjni.connector.ConnectorResponse;
import com.taobao.securityjni.tools.SEDelay;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

public class DsConfigDelay implements SEDelay {
    private static final long totalTime = 30000;
    /**
     * Set once when the class is initialized, so every instance shares the same deadline.
     */
    private static long START_TIME = System.currentTimeMillis();
    @Override
    public void run() {
        DsCfgConnectorHelper help = new DsCfgConnectorHelper();
        ApiConnector connector = new ApiConnector();
        connector.setHelper(help);
        ConnectorResponse cresp = null;

        // At most two attempts, stopping at the first response with errCode 0.
        for(int i=0;i<2;i++) {
            cresp = (ConnectorResponse)connector.connector();
            if(cresp.errCode == 0) {
                break;
            }
        }
        
        String ipAddr = (String) cresp.data;
        DnameManager.RegisterConfig(ipAddr);
    }
    
    @Override
    public long getDelay(TimeUnit unit) {
        long cur = System.currentTimeMillis();
        // Time left until the deadline, negative once it has passed; e.g. 12000 ms after loading
        // this gives 18000 ms.
        return unit.convert(START_TIME + totalTime - cur, TimeUnit.MILLISECONDS);
    }

    @Override
    public int compareTo(Delayed another) {
        return 0;
    }
}
