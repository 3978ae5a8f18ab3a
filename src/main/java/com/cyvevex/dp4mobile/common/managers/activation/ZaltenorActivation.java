/*
 * Drives the ZALTENOR exchange of an activation. Key material from createDerivationData feeds
 * buildRegistrationRequest or buildActivationRequest, fillActivationTemplate fills the activation
 * request, and activate or decryptLicenseMessage decrypts the server reply with the same key
 * record. Decrypted values go into ContextDataManager. Unless a key is being downloaded, activate
 * also checks the data against the stored activation; on download it patches single bytes of the
 * data instead. registerAuthenticator signs a derivation code with the device key and saves the
 * result through ActivationHelper. The methods cast the current handler's profile to the type
 * their flow expects, so each must be called while that profile type is current.
 */
package com.cyvevex.dp4mobile.common.managers.activation;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.exceptions.FadParseException;
import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.managers.AppController;
import com.cyvevex.dp4mobile.common.managers.AbstractKeyManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.DigipassAuthManager;
import com.cyvevex.dp4mobile.common.managers.activation2.ActivationHandler;
import com.cyvevex.dp4mobile.common.models.activation.InstanceActivation;
import com.cyvevex.dp4mobile.common.models.config.form.Form;
import com.cyvevex.dp4mobile.common.models.activation.BaseActivation;
import com.cyvevex.dp4mobile.common.models.activation.MultiDeviceActivation;
import com.cyvevex.dp4mobile.common.models.activation.PostActivation;
import com.cyvevex.dp4mobile.common.models.activation.StandardActivation;
import com.cyvevex.dp4mobile.common.models.activation.StandardActivationEntry;
import com.cyvevex.dp4mobile.common.models.activation.ActivationFlow;
import com.cyvevex.dp4mobile.common.models.config.request.HttpRequest;
import com.cyvevex.dp4mobile.common.models.transaction.TransactionData;
import com.cyvevex.dp4mobile.common.utils.FadParser;
import com.cyvevex.digipass.sdk.utils.utilities.CryptoUtil;
import com.cyvevex.zaltenor.client.exceptions.ZALTENORException;

import app.sdk.SdkBridge;
import app.sdk.result.EncryptedOutput;
import app.sdk.result.OperationResult;
import app.crypto.model.FiveValueRecord;
import app.crypto.model.ProtectedPayload;
import app.crypto.model.TripleValue;
import zaltenor.crypto.ZaltenorCodec;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

/**
 * Builds and handles ZALTENOR registration and activation requests, decrypts the server responses
 * into the context data, and persists the transaction.
 */
public final class ZaltenorActivation extends ActivationHelper {
    /**
     * The %_..._% placeholders are filled later by replaceInMessage; the serial, key hash and
     * alea elements are sent empty.
     */
    private static String REGISTRATION_TEMPLATE =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<registration>"
            + "<protocol_version>2</protocol_version>"
            + "<client_version>%_Version_%</client_version>"
            + "<platformname>%_PlatformName_%</platformname>"
            + "<public_key>%_PublicKey_%</public_key>"
            + "<initial_vector>%_InitialVector_%</initial_vector>"
            + "<authenticator_serial></authenticator_serial>"
            + "<pcp_key_hash></pcp_key_hash>"
            + "<alea></alea>"
            + "<authorization_code>%_AuthorizationCode_%</authorization_code>"
            + "</registration>";
    /**
     * fillActivationTemplate fills these placeholders, except %_Challenge_%, which it does not
     * replace.
     */
    private static String ACTIVATION_TEMPLATE =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                    + "<activation>"
                    + "<derivation_code>%_DerivationCode_%</derivation_code>"
                    + "<authenticator_serial>%_SerialNumber_%</authenticator_serial>"
                    + "<nonce>%_Nonce_%</nonce>"
                    + "<initial_vector>%_InitialVector_%</initial_vector>"
                    + "<password>%_OTP_%</password>"
                    + "<challenge>%_Challenge_%</challenge>"
                    + "</activation>";

    /**
     * Decrypts the server's activation parameters with the key record, then either patches them
     * (downloadKey) or verifies them. It then records the decrypted values in the context data and
     * saves the transaction under label. Parameters are read by key and cast to String, so a
     * missing key gives null.
     */
    public static  void activate(
            Hashtable<String, Object> params,
            String label,
            FiveValueRecord keyRecord,
            boolean downloadKey
    )
            throws ControllerException
    {

        Form standardActivation = ((StandardActivationEntry) (((ActivationHandler) AppController.getInstance().getCurrentHandler()).currentProfile)).getActivationData();
        String serverPublicKey = (String) params.get("SERVER_PUBLIC_KEY");
        String initialVector = (String) params.get("INITIAL_VECTOR");
        String derivationCode = (String) params.get("XFAD");
        String derivationDataSignature = (String) params.get("XERC");
        String serverNonce = (String) params.get("NONCE");
        String userId = (String) params.get("USERID");
        String challenge = (String) params.get("CHALLENGE");
        ProtectedPayload protectedPayload = null;
        try {
            // Uses the first, third and fifth values of the key record, the same positions
            // decryptLicenseMessage passes to generateSessionKey. A codec error becomes a
            // ControllerException built from its error code with -1.
            protectedPayload = ZaltenorCodec.decryptActivationData(keyRecord.getFirst(), keyRecord.getThird(), serverPublicKey, serverNonce,
                    derivationCode, derivationDataSignature,keyRecord.getFifth(), initialVector);
        } catch (ZALTENORException e) {
            throw new ControllerException(DigipassAuthManager.buildErrorFromResult(standardActivation, new EncryptedOutput(e.getErrorCode()), -1));
        }


        String erc = protectedPayload.getErc();
        String signedData = protectedPayload.getActivationData();

        FadParser fadParser;
        try {
            // The parser is built from the data as decrypted, before any patching, and the serial
            // and challenge checks below use it.
            fadParser = new FadParser(signedData);
            if (downloadKey) {
                // On key download the received data is patched instead of being compared with
                // stored data or checked for a duplicate serial.
                signedData = patchActivationData(signedData);
            } else {
                if (!matchesStoredData(signedData)) {
                    throw new ControllerException("ActivationDataInconsistent", standardActivation.getError("ActivationDataInconsistent").getText());
                }
                // The serial checked is the first three label characters followed by the digits
                // FadParser.extractDigits takes from the data.
                checkSerialNotActivated(fadParser.getLabel().substring(0, 3) + FadParser.extractDigits(signedData), standardActivation);
            }
        } catch (FadParseException e) {
            // A parse failure anywhere in this block, including during patching, is reported with
            // the same key as a mismatch with stored data.
            throw new ControllerException("ActivationDataInconsistent", standardActivation.getError("ActivationDataInconsistent").getText(), e);
        }

        // These context values are written before the challenge is validated, so a rejected
        // challenge leaves them set and the transaction unsaved.
        ContextDataManager.setValue(protectedPayload.getEncryptedServerNonce(), ContextDataManager.Type.ZALTENOR_ENCRYPTED_SERVER_NONCE, ContextDataManager.Origin.SERVER);
        ContextDataManager.setValue(protectedPayload.getClientInitialVector(), ContextDataManager.Type.ZALTENOR_CLIENT_INITIAL_VECTOR, ContextDataManager.Origin.SERVER);

        ContextDataManager.setValue(signedData, ContextDataManager.Type.FULL_ACTIVATION_DATA, ContextDataManager.Origin.SERVER);

        // A null or empty ERC or user id is skipped rather than stored empty.
        if (isNotEmpty(erc)) {
            ContextDataManager.setValue(erc, ContextDataManager.Type.ERC, ContextDataManager.Origin.SERVER);
        }

        if (isNotEmpty(userId)) {
            ContextDataManager.setValue(userId, ContextDataManager.Type.USER_ID, ContextDataManager.Origin.SERVER);
        }

        // The challenge is validated and stored only for a regular activation, not for a key
        // download.
        if (!downloadKey) {
            ActivationHelper.validateChallenge(fadParser, challenge);

            if(isNotEmpty(challenge)){
                ContextDataManager.setValue(challenge, ContextDataManager.Type.CHALLENGE, ContextDataManager.Origin.SERVER);
            }
        }

        // The name is always overwritten with label here, whereas saveActivation keeps a name that
        // is already set.
        AppController.getInstance().getCurrentActivation().setName(label);
        AbstractStorageManager.getInstance().save();
    }

    /**
     * Derives a session key from the key record and the server's encrypted values, and decrypts
     * the license activation message with it. It then updates two context values, saves the
     * transaction under label, and returns the message text.
     */
    public static String decryptLicenseMessage(
            Hashtable<String, Object> responseParams,
            String label,
            FiveValueRecord keyRecord
    ) throws ControllerException {
        InstanceActivation instanceActivation = ((MultiDeviceActivation) ((ActivationHandler) AppController.getInstance().getCurrentHandler()).currentProfile).getInstanceActivation();
        String encryptedLicenseActivationMessage = (String) responseParams.get("ENCRYPTED_LICENSE_ACTIVATION_MESSAGE");
        String licenseActivationMessageIv = (String) responseParams.get("LICENSE_ACTIVATION_MESSAGE_IV");
        String encryptedSharedSecret = (String) responseParams.get("ENCRYPTED_SERVER_PUBLIC_KEY");
        String encryptedLicenseSharedSecret = (String) responseParams.get("ENCRYPTED_NONCES");
        String licenseActivationMessageHmac = (String) responseParams.get("GENERATE_SESSION_KEY_IV");
        String decryptedLicenseActivationMessage;
        byte[] decryptedLicense = null;
        try {
            // The third value of the triple is the key for decryptBytes. The first and second
            // replace the client initial vector and the encrypted server nonce that activate
            // stores.
            TripleValue tripleValue = ZaltenorCodec.generateSessionKey(keyRecord.getFirst(), keyRecord.getThird(), encryptedSharedSecret, encryptedLicenseSharedSecret,
                    keyRecord.getFifth(),licenseActivationMessageHmac);

            decryptedLicense = ZaltenorCodec.decryptBytes(encryptedLicenseActivationMessage, tripleValue.getThird(), licenseActivationMessageIv);
            // UTF-8 is a charset every Java platform must support, so the default-charset fallback
            // in the catch below is reached only if this constructor throws anyway.
            decryptedLicenseActivationMessage = new String(decryptedLicense, "UTF-8");


            ContextDataManager.updateValue(tripleValue.getFirst(), ContextDataManager.Type.ZALTENOR_CLIENT_INITIAL_VECTOR);
            ContextDataManager.updateValue(tripleValue.getSecond(), ContextDataManager.Type.ZALTENOR_ENCRYPTED_SERVER_NONCE);
        } catch (ZALTENORException e) {
            throw new ControllerException(DigipassAuthManager.buildErrorFromResult(instanceActivation, new EncryptedOutput(e.getErrorCode()), -1));
        } catch (UnsupportedEncodingException e) {
            decryptedLicenseActivationMessage = new String(decryptedLicense);
        }
        // Reached only after a successful decryption; a codec error throws before the name is
        // changed or anything is saved.
        AppController.getInstance().getCurrentActivation().setName(label);
        AbstractStorageManager.getInstance().save();
        return decryptedLicenseActivationMessage;
    }


    /**
     * With addTemplate the activation XML replaces the request's parameters (the body it posts);
     * the address stays. The derivation code goes into exactly one of the derivation-code and OTP
     * fields, and the other is set to empty.
     */
    public static void fillActivationTemplate(
            HttpRequest httpRequest,
            String derivationCode,
            String initialVector,
            String nonce,
            boolean addTemplate
    ){
        TransactionData transactionData = AppController.getInstance().getCurrentActivation();
        // The serial placed in the request is the label of the active crypto info, not a value
        // passed in.
        FadParser fadParser = AbstractStorageManager.getActiveCryptoInfo();
        PostActivation postActivation = ((ActivationHandler) AppController.getInstance().getCurrentHandler()).currentProfile.getPostActivation();

        if (addTemplate) {
            httpRequest.setBody(ACTIVATION_TEMPLATE);
            httpRequest.setXmlContentType(true);
        }

        // In binding mode the code is sent as the derivation code; otherwise it is sent as the
        // OTP.
        if (postActivation.isBinding()) {
            com.cyvevex.dp4mobile.common.utils.StringUtils.replaceInMessage(httpRequest, "%_DerivationCode_%", derivationCode);
            com.cyvevex.dp4mobile.common.utils.StringUtils.replaceInMessage(httpRequest, "%_OTP_%", "");
        } else {
            com.cyvevex.dp4mobile.common.utils.StringUtils.replaceInMessage(httpRequest, "%_DerivationCode_%", "");
            com.cyvevex.dp4mobile.common.utils.StringUtils.replaceInMessage(httpRequest, "%_OTP_%", derivationCode);
        }

        // Replacements run after the body is chosen, so they fill either ACTIVATION_TEMPLATE or
        // the request's own body.
        com.cyvevex.dp4mobile.common.utils.StringUtils.replaceInMessage(httpRequest, "%_InitialVector_%", initialVector);
        com.cyvevex.dp4mobile.common.utils.StringUtils.replaceInMessage(httpRequest, "%_Nonce_%", nonce);
        com.cyvevex.dp4mobile.common.utils.StringUtils.replaceInMessage(httpRequest, "%_SerialNumber_%", fadParser.getLabel());
        // ACTIVATION_TEMPLATE contains neither the registration nor the user identifier
        // placeholder, so these two only find something to replace when addTemplate is false and
        // the request keeps its own body.
        com.cyvevex.dp4mobile.common.utils.StringUtils.replaceInMessage(httpRequest, "%_RegistrationIdentifier_%", transactionData.getRegistrationId());
        com.cyvevex.dp4mobile.common.utils.StringUtils.replaceInMessage(httpRequest, "%_UserIdentifier_%", transactionData.getUserId());

    }


    public static HttpRequest buildRegistrationRequest(
            String userId,
            String authorizationCode,
            FiveValueRecord keyRecord
    ){
        // The cast requires a multi-device profile to be current, as in decryptLicenseMessage.
        MultiDeviceActivation multiDeviceActivation = (MultiDeviceActivation) ((ActivationHandler) AppController.getInstance().getCurrentHandler()).currentProfile;

        // The registration goes to the license step's online URL (OnlineLicenseActivation), the
        // only request the profile gives for it; a copy, so the template keeps its placeholders.
        HttpRequest httpRequest =  multiDeviceActivation.getLicenseActivation().getDeviceOptions().getTitleText().copy();
        // The user id fills the registration-identifier placeholder. The key record's second and
        // fourth values become the public key and initial vector, matching buildActivationRequest.
        com.cyvevex.dp4mobile.common.utils.StringUtils.replaceInMessage(httpRequest, "%_RegistrationIdentifier_%", userId);
        com.cyvevex.dp4mobile.common.utils.StringUtils.replaceInMessage(httpRequest, "%_AuthorizationCode_%", authorizationCode);
        com.cyvevex.dp4mobile.common.utils.StringUtils.replaceInMessage(httpRequest, "%_PublicKey_%", keyRecord.getSecond());
        com.cyvevex.dp4mobile.common.utils.StringUtils.replaceInMessage(httpRequest, "%_InitialVector_%", keyRecord.getFourth());
        return httpRequest;
    }


    /**
     * With addTemplate, the body becomes REGISTRATION_TEMPLATE and its authorization code is left
     * empty, so userId and authorizationCode go unused. Without it, the profile's own request
     * receives both. The public key and initial vector come from the key record in either case.
     */
    public static HttpRequest buildActivationRequest(
            String userId,
            String authorizationCode,
            FiveValueRecord keyRecord,
            boolean addTemplate
    ){
        StandardActivationEntry profile = (StandardActivationEntry) ((ActivationHandler) AppController.getInstance().getCurrentHandler()).currentProfile;
        StandardActivation standardActivation = profile.getActivationData();

        // The copy leaves the profile's request untouched, so its placeholders are still there for
        // the next call.
        HttpRequest httpRequest = standardActivation.getOnlineActivationData().getRequest().copy();

        if (addTemplate) {
            httpRequest.setBody(REGISTRATION_TEMPLATE);
            httpRequest.setXmlContentType(true);
            com.cyvevex.dp4mobile.common.utils.StringUtils.replaceInMessage(httpRequest, "%_AuthorizationCode_%", "");
        } else {
            com.cyvevex.dp4mobile.common.utils.StringUtils.replaceInMessage(httpRequest, "%_RegistrationIdentifier_%", userId);
            com.cyvevex.dp4mobile.common.utils.StringUtils.replaceInMessage(httpRequest, "%_AuthorizationCode_%", authorizationCode);
        }

        // The %_Version_% and %_PlatformName_% placeholders of the template are not filled here.
        com.cyvevex.dp4mobile.common.utils.StringUtils.replaceInMessage(httpRequest, "%_PublicKey_%", keyRecord.getSecond());
        com.cyvevex.dp4mobile.common.utils.StringUtils.replaceInMessage(httpRequest, "%_InitialVector_%", keyRecord.getFourth());
        return httpRequest;
    }


    // Walks the tag/length entries from dataOffset and returns the offset of the value of the entry tagged fieldTag
    private static int findFieldOffset(byte[] activationData, byte fieldTag, int dataOffset) {
        // Each entry is a tag byte, a length byte, then that many value bytes. For example,
        // starting at offset 4 with byte 4 = 3 and byte 5 = 2, a search for tag 3 reads tag 3 and
        // length 2 and returns 6. Had the tag differed, the next pass would start at 6 + 2 = 8.
        // The loop's only exit is a matching tag, so fieldTag must occur.
        int offset = dataOffset;
        int tag = 0;
        int length = 0;

        while (tag != fieldTag) {
            offset += length;
            tag = activationData[offset];
            length = activationData[++offset];
            offset++;
        }
        return offset;
    }

    public static FiveValueRecord createDerivationData(String userIdentifier) throws ControllerException {
        try {
             // Secure keys are generated for the flows isZaltenorEnabled detects, basic keys
             // otherwise.
             return isZaltenorEnabled()? ZaltenorCodec.generateSecureKeys(userIdentifier) :
                    ZaltenorCodec.generateBasicKeys(userIdentifier);
        } catch (ZALTENORException e) {
            throw new ControllerException(DigipassAuthManager.buildResultFromCode(e.getErrorCode()));
        }
    }

    public static boolean isZaltenorEnabled(){

        // Both flows are read from the current activation profile: a standard activation whose
        // online activation data is entered as an image (inputType "image"), or a multi-device
        // activation, which starts with its license.
        BaseActivation profile = ((ActivationHandler) AppController.getInstance().getCurrentHandler()).currentProfile;
        // True for a multi-device profile, or for a standard profile whose online activation input
        // type is 1. Any other profile gives false.
        boolean isQrCodeFlow = profile instanceof StandardActivationEntry
                && ((StandardActivationEntry) profile).getActivationData().getOnlineActivationData().getInputType() == 1;
        boolean isLicenseFlow = profile instanceof MultiDeviceActivation;
        return isQrCodeFlow || isLicenseFlow;

    }

    private static boolean isNotEmpty(String value) {
        return !CryptoUtil.isNullOrEmpty(value);
    }

    /**
     * Sets one value byte in each of five entries and writes it into the hex string. Every lookup
     * uses the original decoded bytes, which still match because each replacement swaps two hex
     * characters for two and keeps the string's length.
     */
    private static String patchActivationData(String signedActivationData) throws FadParseException {
        byte[] activationData = FadParser.decodeHeader(signedActivationData);
        String patchedData;

        patchedData = replaceByteAtOffset(signedActivationData, activationData, (byte) 11, (byte) 2);
        patchedData = replaceByteAtOffset(patchedData, activationData, (byte) 3, (byte) 0);
        patchedData = replaceByteAtOffset(patchedData, activationData, (byte) 4, (byte) 4);
        patchedData = replaceByteAtOffset(patchedData, activationData, (byte) 8, (byte) 5);
        // This last patch searches the entries that follow the start of the tag-17 value instead
        // of starting at byte 4.
        patchedData = replaceByteAtSecondOffset(patchedData, activationData, (byte) 24, (byte) 0);
        return patchedData;
    }

    private static String replaceByteAtOffset(
            String signedActivationData,
            byte[] activationData,
            byte fieldTag,
            byte newValue
    ) {
        // Byte offsets in the decoded data map to hex positions by doubling, which assumes the
        // decoded bytes line up with the start of the hex string. For a value at byte 6,
        // characters 0–11 are kept, two new characters are appended, and the string resumes at
        // character 14.
        int fieldOffset = findFieldOffset(activationData, fieldTag, 4);

        StringBuffer strBuffer = new StringBuffer(signedActivationData.substring(0, 2 * fieldOffset));
        strBuffer.append(CryptoUtil.bytesToHex(new byte[] { newValue }));
        strBuffer.append(signedActivationData.substring(2 * (fieldOffset + 1)));
        return strBuffer.toString();
    }

    private static String replaceByteAtSecondOffset(
            String signedActivationData,
            byte[] activationData,
            byte fieldTag,
            byte newValue
    ) {
        // The search for fieldTag starts two bytes past the start of the tag-17 value, so entries
        // before that point cannot match.
        int dataOffset = findFieldOffset(activationData, (byte) 17, 4) + 2;
        int fieldOffset = findFieldOffset(activationData, fieldTag, dataOffset);

        StringBuffer strBuffer = new StringBuffer(signedActivationData.substring(0, 2 * fieldOffset));
        strBuffer.append(CryptoUtil.bytesToHex(new byte[] { newValue }));
        strBuffer.append(signedActivationData.substring(2 * (fieldOffset + 1)));
        return strBuffer.toString();
    }



    /**
     * Checks the user id and password for a standard activation, then signs derivationCode with
     * the nonce, password, device key and the transaction's dynamic vector. The cryptogram is
     * saved as the static vector through saveActivation.
     */
    public static void registerAuthenticator(String password,
                                                    String passwordConfirmation,
                                                    String userId,
                                                    String derivationCode,
                                                    String nonce,
                                                    String label,
                                                    String kti)
            throws ControllerException
    {
        TransactionData transactionData = AppController.getInstance().getCurrentActivation();
        ActivationFlow activationFlow = AppContext.getInstance().getActivationFlow();

        ActivationHandler activationHandler = (ActivationHandler) AppController.getInstance().getCurrentHandler();
        StandardActivation standardActivation = ((StandardActivationEntry) activationHandler.currentProfile).getActivationData();

        Form digipassActivation = ((StandardActivationEntry) activationHandler.currentProfile).getExtraActivationData();

        // A user identifier is demanded only when the activation flow is set to use one.
        if (activationFlow.isUseUserIdentifier() && !isNotEmpty(userId)) {
            throw new ControllerException("UserIdentifierEmpty", digipassActivation.getError("UserIdentifierEmpty").getText());
        }

        FadParser fadParser;
        try {
            fadParser = new FadParser(derivationCode);

        } catch (FadParseException e) {
            // A parse failure becomes a ControllerException built from the parse error code, with
            // 0 as the last argument.
            throw new ControllerException(DigipassAuthManager.buildErrorFromResult(standardActivation, new EncryptedOutput(e.errorCode), 0));
        }


        try {
            validatePassword(fadParser, password, passwordConfirmation, digipassActivation);
        }catch (ControllerException e){
            // Flags the handler ready again, as the other password checks do, so that a new attempt
            // is accepted.
            activationHandler.ready = true;
            throw e;
        }

        OperationResult operationResult =SdkBridge.signWithNames(
                                                                derivationCode,
                                                                nonce,
                                                                null,
                                                                null,
                                                                password,
                                                                AbstractKeyManager.getInstance().getDeviceKey(),
                                                                transactionData.getDynamicVector()
        );

        // The signing result goes through handleResultDetailed before the user id or anything else
        // is saved.
        DigipassAuthManager.handleResultDetailed(standardActivation, operationResult , true, null, 0, (byte) 0);

        // A null or empty user id keeps the user id the transaction already holds.
        if (isNotEmpty(userId)) {
            transactionData.setUserId(userId);
        }

        // The same password becomes the stored secret, or the secret is cleared when the password
        // is empty.
        saveActivation(operationResult.getCryptogram(), password);
    }

}
