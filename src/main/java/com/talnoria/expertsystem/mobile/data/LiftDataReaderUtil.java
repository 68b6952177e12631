/*
 * Lazily created singleton that parses the installation wizard XML from assets once, in its
 * constructor, and hands out the resulting DocumentData. The asset path is the base name with the
 * language tag inserted before .xml, and parsing goes through a fresh LiftDataHandler.
 */
package com.talnoria.expertsystem.mobile.data;

import android.content.res.AssetManager;
import android.util.Log;

import com.talnoria.expertsystem.mobile.common.Definition;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class LiftDataReaderUtil {

    private static final String TAG = "LiftDataReaderUtil";

    private static LiftDataReaderUtil mInstance;

    public LiftDataHandler mLiftDataHandler;

    public static final int INSTALLATION_WIZARD = 0;

    private static final String XML_FILE_NAME = "self_study/installation_wizard.xml";
    private static final String XML_FILE_NAME_EN = "self_study/installation_wizard_en.xml";

    private DocumentData mDocuments = new DocumentData();

    /**
     * The AssetManager is used only on the first call; later calls return the existing instance
     * and ignore the argument.
     */
    public static LiftDataReaderUtil getInstance(AssetManager mAssetManager) {
        if (mInstance == null) {
            mInstance = new LiftDataReaderUtil(mAssetManager);
        }
        return mInstance;
    }

    private LiftDataReaderUtil(AssetManager assetManager) {
        getDataFromXml(assetManager);
    }

    public DocumentData getDocuments() {
        return mDocuments;
    }

    private DocumentData analysisOfData(InputStream mInputStream) {
        mLiftDataHandler = new LiftDataHandler();
        try {
            if (mInputStream != null) {
                SAXParserFactory sax = SAXParserFactory.newInstance();
                SAXParser parse = sax.newSAXParser();
                parse.parse(mInputStream, mLiftDataHandler);
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        // A null stream skips parsing and a parse failure is only logged, so the result can be
        // null or a partly built document.
        return mLiftDataHandler.getmDocumentData();
    }

    private void getDataFromXml(AssetManager assetManager) {

        try {
            String realPath = XML_FILE_NAME;
            // With a language tag of en this yields self_study/installation_wizard_en.xml.
            realPath = realPath.replace(".xml", '_' + Definition.LANGUAGE_TAG + ".xml");
            try (InputStream in = assetManager.open(realPath)) {
                mDocuments = analysisOfData(in);
            }
        } catch (IOException e) {
            // If the asset cannot be opened, mDocuments stays the field's empty DocumentData,
            // whose prompt list is null.
            e.printStackTrace();
        }
    }
}
