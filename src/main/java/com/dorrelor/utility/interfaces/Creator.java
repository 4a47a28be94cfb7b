/*
 * Builds objects of type V from an argument plus optional string init data, wrapping the string in
 * a reader that is closed afterwards even on failure. Factory pairs read and write over character
 * streams, and its static helpers turn a string into a read call and a write call into a string. A
 * null creator or factory raises NullPointerException instead of being ignored.
 */
package com.dorrelor.utility.interfaces;

import com.dorrelor.utility.helper.SessionHelper;

import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

public interface Creator<V, A> {

    /**
     * Null or empty initData passes a null reader to create, so implementations must accept src ==
     * null.
     */
    static <V, A> V create(Creator<V, A> creator, A arg0, String initData) throws Exception{
        V res;

        if(creator != null) {
            Reader reader = null;

            try {

                if (initData != null && initData.length() > 0) {
                    reader = new StringReader(initData);    //wrap string in a reader
                }

                res = creator.create(arg0, reader);         //create

            } finally {
                // Runs even when create throws; when no data was given, the reader handed to
                // closeWithoutFail is null.
                SessionHelper.closeWithoutFail(reader);     //close reader
            }
        }else{
            throw new NullPointerException("No creator attached");
        }

        return res;
    }

    V create(A arg0, Reader src) throws Exception;

    /**
     * The defaults report that no factory is present: false here and null from getFactory.
     */
    default boolean hasFactory(){
        return false;
    }

    default Factory getFactory(){
        return null;
    }

    interface Factory {
        static void read(Factory factory, String src) throws Exception{
            if(factory != null) {
                // A null or empty source leaves the factory untouched, without calling read.
                if (src != null && src.length() > 0) {

                    StringReader reader = null;
                    try {
                        reader = new StringReader(src);     //wrap string in a reader
                        factory.read(reader);               //read
                    } finally {
                        SessionHelper.closeWithoutFail(reader); //close reader
                    }

                }
            }else{
                throw new NullPointerException("No factory attached");
            }

        }

        static String write(Factory factory) throws Exception{
            String res = null;

            if(factory != null) {

                StringWriter writer = null;
                try {
                    writer = new StringWriter();            //create string writer
                    factory.write(writer);                  //write to writer
                    res = writer.toString();                //get writer content

                } finally {
                    SessionHelper.closeWithoutFail(writer); //close writer
                }

                // Empty output becomes null, so callers receive either non-empty text or null.
                if(res != null && res.length() <= 0) {
                    res = null;
                }

            }else{
                throw new NullPointerException("No factory attached");
            }

            return res;
        }

        void read(Reader src) throws Exception;

        void write(Writer dst) throws Exception;

        boolean isValid();
    }

}
