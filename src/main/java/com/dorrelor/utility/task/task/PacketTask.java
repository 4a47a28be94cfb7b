package com.dorrelor.utility.task.task;

import com.dorrelor.utility.helper.SessionHelper;
import com.dorrelor.utility.packets.Packet;
import com.dorrelor.utility.packets.PacketIterator;

import java.io.Closeable;
import java.util.Iterator;

/**
 Packet task - A task which handles values from a packet Iterator.
 */
public abstract class PacketTask<P extends Packet<?>> extends IteratorTask<P> {

  //Constructor
  /**
   @see Task#Task(Object, Long)

   @param packets   The packets to iterate
   @param expectedPacketCount The expected packet count
   */
  public PacketTask(Iterator<? extends P> packets, Long expectedPacketCount){
    super(packets, expectedPacketCount);
  }

  /**
   @see Task#Task()
   */
  public PacketTask(){
    super();
  }


  //Runnable
  @Override
  protected void prepareTask(Iterator<? extends P> iterator) throws Throwable{
    // The iterator's count is used only when no expected count was given and the iterator is a
    // PacketIterator. Any failure leaves the task without an expected count.
    try{
      //Get the expected packet count
      if((mExpectedCount == null) && (iterator instanceof PacketIterator)){
        //Get the packet count
        final Long packetCount = ((PacketIterator)iterator).getCount();

        //Check the packet count
        mCount = (packetCount != null) ? Long.valueOf(0) : null;
        // When a count is known, mCount starts at 0. Otherwise both stay null.
        mExpectedCount = packetCount;

        //Apply the packet count
        setExpectedCount(mExpectedCount);
      }
    }catch(Throwable t){
      //Continue without an expected count
    }

    // This runs after the count lookup, even when that lookup failed.
    super.prepareTask(iterator);
  }

  @Override
  protected boolean handleTask(Iterator<? extends P> packets) throws Throwable{
    try{
      //Handle the packet
      return super.handleTask(packets);
    }finally{
      //Free the packet's iterator but only when it is a PacketIterator
      if(packets instanceof PacketIterator){
        // Closing in finally releases a PacketIterator even when handling throws. Other iterators
        // are left open.
        SessionHelper.closeWithoutFail((Closeable)packets);
      }
    }
  }

  @Override
  protected void postHandle(P value){
    // Each packet is closed after handling, including failed packets and those seen after closing.
    // The packet is closed before the superclass hook runs.
    SessionHelper.closeWithoutFail(value);

    super.postHandle(value);
  }

}
