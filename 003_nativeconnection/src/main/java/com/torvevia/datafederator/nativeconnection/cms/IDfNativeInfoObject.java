/*
 * Extends IInfoObject with a DfNativeType accessor pair and with FRS content, which is read as an
 * InputStream and written from a ByteArrayOutputStream. It also declares constant kind, program-id
 * and folder identifiers, plus a numeric property id.
 */
package com.torvevia.datafederator.nativeconnection.cms;

import com.torvevia.datafederator.nativeconnection.DfNativeType;
import com.crystaldecisions.celib.properties.IDHelper;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public interface IDfNativeInfoObject extends IInfoObject {

    String KIND = "DataFederator.DataSource";

    String PROGID = "CrystalEnterprise.DataFederator.DataSource";

    String ROOT_FOLDER_CUID = "AZVXOgKIBEdOkiXzUuybja4";

    /**
     * Computed once, when the interface is initialized, by passing the property name to
     * IDHelper.nameToID.
     */
    Integer SI_CONNECTION_TYPE = IDHelper.nameToID("SI_CONNECTION_TYPE");

    DfNativeType getType();

    void setType(DfNativeType type);

    void initFrs() throws SDKException;

    InputStream getFrsContent() throws SDKException;

    /**
     * Takes the whole content as an in-memory buffer and not as a stream; the caller fills the
     * buffer before this call.
     */
    void setFrsContent(final ByteArrayOutputStream buffer) throws SDKException;

}
