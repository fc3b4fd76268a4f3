/*
 * Keeps a tree of watchdogs, each on its own java.util.Timer, that close their node once it has
 * gone quiet for a full period. addScheduleListener links a node under a parent, prunes that
 * parent's children and starts a repeating task. Each tick first uses up the heartbeat flag in
 * Lock, then waits until every child has closed, and only then calls gc, which runs the subclass's
 * closeSelf and stops the timer through scheduleStop. The Lock's isClosed flag is read by parent,
 * child and timer threads, and close walks the subtree depth first before closing the node itself.
 */
package com.common.dbsch;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public abstract class ScheduleGC {
	
    private Timer timer = null;
    /**
     * Milliseconds between ticks, read from the schedule_period system property (default 60000)
     * and overwritten by a parent's value when a parent is given.
     */
    private long period = 0l;
    protected ScheduleGC parent = null;
    // Timer threads and callers change it at once: single calls lock the list, and a scan holds
    // it for the whole loop.
    protected List<ScheduleGC> childs = Collections.synchronizedList(new ArrayList<ScheduleGC>());
    private Lock lock = new Lock();
    private boolean warnMsg = true;
    /**
     * Time of the last tick that skipped gc; abortChild sorts by it so that the nodes idle longest
     * are closed first.
     */
    private long previousTime = System.currentTimeMillis();
    protected String className;
    
    
    public Lock getLock()
    {
        return lock;
    }
    
    /**
     * @return the period
     */
    public long getPeriod() {
        return period;
    }

    /**
     * @param period the period to set
     */
    public void setPeriod(long period) {
        this.period = period;
    }

    
    /**
     * @return the warnMsg
     */
    public boolean isWarnMsg() {
        return warnMsg;
    }

    /**
     * @param warnMsg the warnMsg to set
     */
    public void setWarnMsg(boolean warnMsg) {
        this.warnMsg = warnMsg;
    }

    public ScheduleGC()
    {
        String period = System.getProperty("schedule_period", "60000");
        this.period = Long.parseLong(period);
    }
    
    /**
     * lock is a heartbeat: it starts true and alive sets it back to true, while each tick that
     * finds it true clears it and skips gc, so gc runs only after a whole period with no alive
     * call. isClosed is set by scheduleStop.
     */
    public class Lock
    {
        private boolean lock = true;
        private boolean isClosed = false;
        
        public boolean isClosed()
        {
            return isClosed;
        }

        public void setClosed(boolean isClosed)
        {
            this.isClosed = isClosed;
        }


        public boolean getLock()
        {
            return lock;
        }


        public void setLock(boolean lock)
        {
            this.lock = lock;
        }
        
        public void alive()
        {
            if(!lock)
                lock=true;
        }
    }
    

    
    /**
     * With a parent, the parent's heartbeat is refreshed and this node copies its period and
     * warnMsg, then takes 10 ms off when the result stays above 1000: 60000 gives 59990, while
     * 1010 stays 1010. The throwable is only used to print a short stack with the timeout warning.
     */
    public void addScheduleListener(final String className, ScheduleGC parentScheduleGC, final Throwable throwable)
    {
        this.className = className;
        
        if(parentScheduleGC != null)
        {
            parentScheduleGC.lock.alive();
                this.parent = parentScheduleGC;
                parentScheduleGC.childs.add(this);
                this.period = this.parent.period;
                this.warnMsg = this.parent.warnMsg;
                
                if((this.period - 10) > 1000)
                {
                	this.period -= 10;
                }
                
                abortChild();
        }
        
        
        // With a period of zero or less no timer starts, so only close or gc can end the node.
        if(period <= 0)
        {
            return;
        }
        
        if(timer == null)
        {
            timer = new Timer();
        }
        
        timer.schedule(new TimerTask(){
            public void run() {
                
                if(period <= 0)
                {
                    timer.cancel();
                    timer = null;
                }
                
                if(getLock().lock)
                {
                    getLock().lock = false;
                    previousTime = System.currentTimeMillis();
                    return;
                }
                
                // Open children keep this node alive, and closed ones are dropped from the list as
                // it is checked.
                if(!isAllChildClosed()){
                	previousTime = System.currentTimeMillis();
                    return;
                }
                try{
                    
                    // gc runs only if neither this node nor its parent is closed, but the finally
                    // below stops the timer either way, so a tick that gets here is the last.
                    if((parent == null || !parent.lock.isClosed) && !lock.isClosed)
                    {
                        gc();
                        if(warnMsg)
                            System.out.println(getStackTrace("警告："+className+"未关闭的连接超时,目前已自动关闭! ",throwable));
                    }
                }catch(Exception e)
                {
                    e.printStackTrace();
                }finally{
                    scheduleStop();
                }
            }
        }, period, period);
    }
    
    public void scheduleStop()
    {
        try{
            if(timer != null)
            {
                timer.cancel();
                timer = null;
            }
        }finally{
            // The flag is set in finally, so the node counts as closed for parent scans and gc
            // even if cancel throws.
            lock.isClosed = true;
            if(parent != null)
            {
                parent.childs.remove(this);
            }
        }
    }
    
    /**子节点已经关闭?*/
    private boolean isAllChildClosed(){
        // Removes closed children from the head and stops at the first open one; children after it
        // wait for the next tick.
        synchronized(childs){
            while(childs.size()>0){
                ScheduleGC sub = childs.get(0);
                if(sub.lock.isClosed)
                    childs.remove(sub);
                else 
                    return false;
            }
        }
        return true;
    }
    
    /**
     * 剪枝操作。父节点的子节点达到20个时，
     * 关闭其中最早活动的一半未关闭子节点
     */
    private void abortChild(){
    	List<ScheduleGC> childs = parent.childs;
    	// Pruning counts this node, which has just joined the parent's list.
    	if(childs.size() < 20) return;
    	List<ScheduleGC> dest = new ArrayList<ScheduleGC>();
    	synchronized(childs){
    		for(int i = 0; i< childs.size();i++){
    			ScheduleGC child = childs.get(i);
    			if(!child.lock.isClosed){
    				dest.add(child);
    			}
    		}
    	}
    	if(dest.size() == 0){
    		return;
    	}
    	/**将childs按previousTime排序，获取前半部分，然后进行关闭*/
    	Collections.sort(dest,new Comparator<ScheduleGC>(){
			public int compare(ScheduleGC o1, ScheduleGC o2) {
				long result = o1.previousTime-o2.previousTime;
				if(result>0) return 1;
				else if(result==0) return 0;
				else return -1;
			}
    	});

    	// Indices 0 through size/2 are closed, so 20 open children close 11 and 5 close 3.
    	for(int i = 0;i<=dest.size()/2;i++){
    		ScheduleGC child = dest.get(i);
    		try {
    			child.close();
    		} catch (Exception e) {
				e.printStackTrace();
			}
    		
    	}
    }
    
    private String getStackTrace(String errMsg, Throwable e)
    {
    	// Keeps at most the first 10 frames and drops those containing java.util, which still use
    	// up a slot. The rest are joined with " | " after errMsg.
    	if(e!=null){
        	StackTraceElement[] stack = e.getStackTrace();
        	StringBuffer sb = new StringBuffer();
        	for(int i=0;i<10;i++){
        		if(i<stack.length){
        			
        			String word = stack[i].toString();
        			if(word.toLowerCase().contains("java.util")){
        				continue;
        			}
        			
        			if(sb.length()!=0) sb.append(" | ");
        			sb.append(word);
        		}else{
        			break;
        		}
        	}
        	return errMsg + sb.toString();
    	}else{
    		return "";
    	}
    }
    
    /**
     * Each child is taken off the list, its own subtree is closed, and then gc is called on it.
     * That gc only stops the timer, because closeTree already ran closeSelf and marked the child
     * closed. Exceptions are printed and the loop goes on.
     */
    private void closeTree(){
    	
    	if(lock.isClosed){
    		return;
    	}
    	
    	synchronized(childs){
    		while(childs.size()>0){
    			ScheduleGC sub = childs.get(0);
    			childs.remove(sub);
    			sub.closeTree();
    			try {
    				sub.gc();
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
    	}
    	
    	try {
        	gc();
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
    
    public abstract void closeSelf() throws Exception;
    
    /**关闭层级树*/
    public void close() throws SQLException {
    	/**支持关闭父子树*/
    	closeTree();
    }
    
    /**子类需重写此方法,并在重写后，调用父类的。不能去掉 scheduleStop();*/
    public void gc() throws Exception{
        // scheduleStop in finally marks the node closed and detaches it from its parent even when
        // closeSelf throws; the exception still reaches the caller.
        try{
            if(!getLock().isClosed())//本节点未关闭时才执行closeSelf，否则只停止定时器
                closeSelf();
        }finally{
            scheduleStop();
        }
    }
    
}
