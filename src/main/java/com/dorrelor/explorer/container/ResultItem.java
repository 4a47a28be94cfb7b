/*
 * Wraps a task or packet result as a list row with an image, a title and a subtitle. The
 * constructor takes the descriptor, result code and throwable from either supported result type.
 * load then fills the three holders once, choosing the image and subtitle from the result code and
 * the title from the descriptor. Each getter triggers load on first use, and ResultProvider hands
 * ResultItem instances to a SimpleRecyclerAdapter.
 */
package com.dorrelor.explorer.container;

import androidx.annotation.NonNull;

import com.dorrelor.explorer.helper.ResultLoadingHelper;
import com.dorrelor.utility.packets.Packet;
import com.dorrelor.utility.packets.PacketHandler;
import com.dorrelor.utility.packets.file.FileHeader;
import com.dorrelor.utility.task.Task;
import com.zenvitec.adapter.SimpleRecyclerAdapter;
import com.zenvitec.holder.ImageHolder;
import com.zenvitec.holder.TextHolder;
import com.zenvitec.interfaces.Item;
import com.zenvitec.struct.Tree;

import java.io.File;
import java.util.ArrayList;

public class ResultItem extends Tree.IItemGroup implements Item {

    public final Object descriptor;
    public final int resultCode;
    public final Throwable throwable;

    private ImageHolder image;
    private TextHolder text;
    private TextHolder subText;

    public ResultItem(@NonNull Object result) {
        // The group starts with an empty child list.
        super(new ArrayList<>(0));

        if(result instanceof Task.ResultHolder){
            Task.ResultHolder _result = (Task.ResultHolder)result;
            descriptor = _result.value;
            resultCode = _result.resultCode;
            throwable = _result.throwable;
        }else if(result instanceof PacketHandler.PacketResult){
            PacketHandler.PacketResult _result = (PacketHandler.PacketResult)result;
            descriptor = _result.header;
            resultCode = _result.resultCode;
            throwable = _result.throwable;
        }else{
            // Any other type, including a plain value, is rejected here.
            throw new IllegalArgumentException("Unsupported result");
        }
    }

    public synchronized void load() {
        // All three holders are assigned before any fetch runs, so a fetch that fails is not
        // retried by later calls.
        if(image != null && text != null && subText != null)
            return;
        image = new ImageHolder();
        text = new TextHolder();
        subText = new TextHolder();

        //Fetch image ID
        try{
            // Each step has its own catch, so a failure in one step leaves the other holders as
            // they are.
            ResultLoadingHelper.fetchResultImage(image, resultCode);
        }catch (Throwable e){
            e.printStackTrace();
        }

        //Fetch text
        try{
            Object _des = descriptor;
            // A packet that has a header is replaced by that header, so a packet carrying a
            // FileHeader is shown by the file's name.
            if(_des instanceof Packet && ((Packet)_des).getHeader() != null)
                _des = ((Packet)_des).getHeader();
            if(_des instanceof FileHeader){
                text.text = ((FileHeader)_des).name;
            }else if(_des instanceof File){
                text.text = ((File)_des).getName();
            }else{
                // For a null descriptor toString throws. The exception is caught and the title
                // holder is left as it was created.
                text.text = _des.toString();
            }
        }catch (Throwable e){
            e.printStackTrace();
        }

        //Fetch sub text
        try{
            ResultLoadingHelper.fetchResultText(subText, resultCode);
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    @Override
    public ImageHolder getImage() {
        if(image == null)
            load();
        return image;
    }

    @Override
    public TextHolder getText() {
        if(text == null)
            load();
        return text;
    }

    @Override
    public TextHolder getSubText() {
        if(subText == null)
            load();
        return subText;
    }

    public Item getItem(){
        return this;
    }

    public static class ResultProvider implements SimpleRecyclerAdapter.Provider<Tree.Item, Item> {

        @Override
        public Item provide(Tree.Item obj, int count) {
            // The count argument is ignored, and anything other than a ResultItem yields null.
            if(obj instanceof ResultItem)
                return ((ResultItem)obj).getItem();
            return null;
        }

        @Override
        public SimpleRecyclerAdapter.Provider<Tree.Item, Item> get() {
            return new ResultProvider();
        }
    }
}
