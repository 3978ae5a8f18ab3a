/*
 * Turns an XML configuration stream into an ActivationSettings model with the Android
 * XmlPullParser, using one static helper for each kind of element. parseConfiguration creates the
 * parser and the model, reads the header attributes, then walks the top-level children and hands
 * each recognised one to its helper. Helpers for elements with children copy the element's
 * attributes onto a model object, then step with nextTag until the end tag of their own name,
 * passing known child start tags to further helpers and skipping the rest. A General element, once
 * reached, merges its defaults into every model parsed before it. Text style classes are resolved
 * in two passes through two static tables, which parseConfiguration resets at its start and
 * applies at its end, so two parses must not overlap.
 */
package com.cyvevex.dp4mobile.common.models.config;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.models.action.ActionModel;
import com.cyvevex.dp4mobile.common.models.action.ApplicationList;
import com.cyvevex.dp4mobile.common.models.action.DataField;
import com.cyvevex.dp4mobile.common.models.action.ActionOptions;
import com.cyvevex.dp4mobile.common.models.action.SecureTransaction;
import com.cyvevex.dp4mobile.common.models.action.TransactionDataSigning;
import com.cyvevex.dp4mobile.common.models.activation.ActivationFlow;
import com.cyvevex.dp4mobile.common.models.activation.ActivationOptions;
import com.cyvevex.dp4mobile.common.models.activation.AttemptLimit;
import com.cyvevex.dp4mobile.common.models.activation.ButtonOptions;
import com.cyvevex.dp4mobile.common.models.activation.ConfirmOptions;
import com.cyvevex.dp4mobile.common.models.activation.ExtraActivationData;
import com.cyvevex.dp4mobile.common.models.activation.InputOptions;
import com.cyvevex.dp4mobile.common.models.activation.InstanceActivation;
import com.cyvevex.dp4mobile.common.models.activation.LicenseActivation;
import com.cyvevex.dp4mobile.common.models.activation.MultiDeviceActivation;
import com.cyvevex.dp4mobile.common.models.activation.PostActivation;
import com.cyvevex.dp4mobile.common.models.activation.ScanSettings;
import com.cyvevex.dp4mobile.common.models.activation.ScreenOptions;
import com.cyvevex.dp4mobile.common.models.activation.StandardActivation;
import com.cyvevex.dp4mobile.common.models.activation.StandardActivationEntry;
import com.cyvevex.dp4mobile.common.models.activation.TextHolder;
import com.cyvevex.dp4mobile.common.models.config.server.ErrorResponse;
import com.cyvevex.dp4mobile.common.models.config.server.ServerResponse;
import com.cyvevex.dp4mobile.common.models.config.server.ServerTime;
import com.cyvevex.dp4mobile.common.models.config.server.Slot;
import com.cyvevex.dp4mobile.common.models.config.eula.EulaPage;
import com.cyvevex.dp4mobile.common.models.config.activation.NotificationStyle;
import com.cyvevex.dp4mobile.common.models.config.activation.TimeoutSettings;
import com.cyvevex.dp4mobile.common.models.config.activation.UpdateScreen;
import com.cyvevex.dp4mobile.common.models.config.recording.Bounds;
import com.cyvevex.dp4mobile.common.models.config.recording.Recording;
import com.cyvevex.dp4mobile.common.models.config.help.HelpDialog;
import com.cyvevex.dp4mobile.common.models.config.help.HelpState;
import com.cyvevex.dp4mobile.common.models.config.help.HelpText;
import com.cyvevex.dp4mobile.common.models.config.help.OnlineHelp;
import com.cyvevex.dp4mobile.common.models.config.request.HttpRequest;
import com.cyvevex.dp4mobile.common.models.config.instancelist.InstanceListScreen;
import com.cyvevex.dp4mobile.common.models.config.notification.NotificationScreen;
import com.cyvevex.dp4mobile.common.models.config.rootdetection.RootDetectionScreen;
import com.cyvevex.dp4mobile.common.models.config.style.StyleParams;
import com.cyvevex.dp4mobile.common.models.config.settings.AddInstanceScreen;
import com.cyvevex.dp4mobile.common.models.config.settings.BiometricFaceScreen;
import com.cyvevex.dp4mobile.common.models.config.settings.BiometricFingerprintScreen;
import com.cyvevex.dp4mobile.common.models.config.settings.ChangePasswordScreen;
import com.cyvevex.dp4mobile.common.models.config.settings.DeleteInstanceScreen;
import com.cyvevex.dp4mobile.common.models.config.settings.InstanceInfoScreen;
import com.cyvevex.dp4mobile.common.models.config.settings.LanguagesScreen;
import com.cyvevex.dp4mobile.common.models.config.settings.OfflineTimeSyncScreen;
import com.cyvevex.dp4mobile.common.models.config.settings.OnlineTimeSyncScreen;
import com.cyvevex.dp4mobile.common.models.config.settings.ProviderInfoScreen;
import com.cyvevex.dp4mobile.common.models.config.settings.ReactivationHolder;
import com.cyvevex.dp4mobile.common.models.config.settings.RenameInstanceScreen;
import com.cyvevex.dp4mobile.common.models.config.settings.SettingsScreen;
import com.cyvevex.dp4mobile.common.models.config.settings.TokenDerivationScreen;
import com.cyvevex.dp4mobile.common.models.config.form.AlphaColor;
import com.cyvevex.dp4mobile.common.models.config.form.ElementList;
import com.cyvevex.dp4mobile.common.models.config.form.Form;
import com.cyvevex.dp4mobile.common.models.config.form.Hint;
import com.cyvevex.dp4mobile.common.models.config.form.Label;
import com.cyvevex.dp4mobile.common.models.config.form.Popup;
import com.cyvevex.dp4mobile.common.models.config.form.Rgb;
import com.cyvevex.dp4mobile.common.models.config.form.TextStyle;
import com.cyvevex.dp4mobile.common.utils.StringUtils;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Parses the DIGIPASS XML configuration into the configuration model.
 */
public class ConfigParser {

	/**
	 * Holds the named text styles defined by TextLayouts children, keyed by their class attribute.
	 * parseConfiguration replaces the table at the start of every parse and every helper shares
	 * it, so a second parse begun before the first ends would wipe the first one's styles. A later
	 * style with the same class replaces the earlier one.
	 */
	private static Hashtable<String, TextStyle> textStyles;
	/**
	 * Maps each class name to the TextStyle objects of hints, labels, fields, dynamics, text
	 * separators and EULA buttons that refer to it. The objects are only collected during the walk
	 * and are filled from textStyles in applyTextStyleBindings at the end, so a reference may come
	 * before the TextLayouts element that defines its style.
	 */
	private static Hashtable<String, List<TextStyle>> textStyleBindings;

	/**
	 * Appends one entry per recognised child to the applications list, in document order, so the
	 * list order is the XML order. Indices stored elsewhere, such as the transaction data signing
	 * index, point into this same list.
	 */
	private static void parseActionsList(XmlPullParser parser, ApplicationList actions) throws IOException, XmlPullParserException {
    	for(int i=0; i<parser.getAttributeCount(); i++) {
    		String n = parser.getAttributeName(i);
    		String v = parser.getAttributeValue(i);
    		if("launchAtStartup".equals(n)) {
    			actions.setLaunchAtStartup(v);
    		}
    	}
    	
        // The loop stops only at an end tag named ActionsList. Each nextTag call moves one tag, so
        // the children of an unrecognised element are walked here too, and a recognised name
        // nested inside such an element is still dispatched as if it were a direct child.
        int e;
    	do {
    		parser.nextTag();
    		e = parser.getEventType();
    		
    		// Only start tags are read. End tags and unknown elements are passed over.
    		if(e == XmlPullParser.START_TAG) {
	    		String name = parser.getName();    			
	
	    		// Each branch's helper leaves the parser on the start tag, on the element's own
	    		// end tag, or on an end tag inside it. Any end tag that is not ActionsList falls
	    		// through the loop test, so all three positions are valid.
	    		if("Action".equals(name)) {
	    			parseAction(parser, actions);
	    		} else if("TransactionDataSigningAction".equals(name)) {
	    			parseTransactionDataSigningAction(parser, actions);
	    		} else if("SecureChannelAction".equals(name)) {
	    			parseSecureChannelAction(parser, actions);
	    		} else if("Separator".equals(name)) {
	    			parseSeparator(parser, actions);
	    		} else if ("TextSeparator".equals(name)) {
	    			// A TextSeparator becomes a HelpText whose label comes from the separator's
	    			// first child element, whatever that child is named.
	    			HelpText sep = new HelpText();
	    			parseTextSeparator(parser, sep);
	    			actions.getApplications().add(sep);
	    		} else if ("OfflineHelp".equals(name)) {
	    			// OfflineHelp becomes a HelpDialog filled from the element's first child,
	    			// which is read as a View.
	    			HelpDialog help = new HelpDialog();
	    			parseOfflineHelp(parser, help);
	    			actions.getApplications().add(help);
	    		}
    		
    		}
    	}
    	while(!(e==XmlPullParser.END_TAG && "ActionsList".equals(parser.getName())));
    }

    /**
     * Copies the attributes straight onto the activation flow. The boolean ones become true only
     * for the exact text "true", and attributes that are absent leave the flow's current values.
     */
    private static void parseActivations(XmlPullParser parser, ActivationFlow flow) throws IOException, XmlPullParserException {
    	for(int i=0; i<parser.getAttributeCount(); i++) {
    		String n = parser.getAttributeName(i);
    		String v = parser.getAttributeValue(i);
    		if("staticVector".equals(n)) {
    			flow.setStaticVector(v);
    		} else if("staticVectorLegacy".equals(n)) {
    			flow.setStaticVectorLegacy(v);
    		} else if("splitPasswordInput".equals(n)) {
    			flow.setSplitPasswordInput(parseBoolean(v));
    		} else if("useUserIdentifier".equals(n)) {
    			flow.setUseUserIdentifier(parseBoolean(v));
    		} else if("replaceInstance".equals(n)) {
    			flow.setReplaceInstance(parseBoolean(v));
    		} else if("activationIdForSecureChannelAction".equals(n)) {
    			flow.setActivationIdForSecureChannelAction(v);
    		}
    	}
    	
    	// View children describe the flow's own screen, and ActivationsList fills the list of
    	// activation entries that parseGeneral later walks.
    	int e;
    	do {
    		parser.nextTag();
    		e = parser.getEventType();
    		
    		if(e == XmlPullParser.START_TAG) {
	    		String name = parser.getName();    			

	    		if ("View".equals(name)) {
	    			parseView(parser, flow);
	    		} else if("ActivationsList".equals(name)) {
	    			parseActivationsList(parser, flow);
	    		}
    		}
    	}
    	while(!(e==XmlPullParser.END_TAG && "Activations".equals(parser.getName())));
    }

    /**
     * Each recognised child appends one item to flow.getItems(). The instanceof checks in
     * parseGeneral rely on the types added here: StandardActivationEntry, MultiDeviceActivation,
     * OnlineHelp, HelpText and HelpDialog.
     */
    private static void parseActivationsList(XmlPullParser parser, ActivationFlow flow) throws IOException, XmlPullParserException {
    	int e;
    	do {
    		parser.nextTag();
    		e = parser.getEventType();
    		
    		if(e == XmlPullParser.START_TAG) {
	    		String name = parser.getName();    			
	
	    		if ("MultiDeviceActivation".equals(name)) {
	    			parseMultiDeviceActivation(parser, flow);
	    		} else if ("StandardActivation".equals(name)) {
	    			parseStandardActivation(parser, flow);
	    		} else if ("OnlineHelp".equals(name)) {
	    			parseOnlineHelp(parser, flow);
	    		} else if ("TextSeparator".equals(name)) {
	    			HelpText sep = new HelpText();
	    			parseTextSeparator(parser, sep);
	    			flow.getItems().add(sep);
	    		} else if ("OfflineHelp".equals(name)) {
	    			HelpDialog help = new HelpDialog();
	    			parseOfflineHelp(parser, help);
	    			flow.getItems().add(help);
	    		}
    		}
    	}
    	while(!(e==XmlPullParser.END_TAG && "ActivationsList".equals(parser.getName())));
    }

    /**
     * Maps the trigger text to a code: "both" gives 2 and "button" gives 0. Anything else gives 1,
     * including other words, a different case such as "Both", and an empty value.
     */
    private static int parseActionTrigger(String v) {
    	if("both".equals(v)) {
    		return 2;
    	} else if("button".equals(v)) {
    		return 0;
		} else {
			return 1;
		}
	}

    /**
     * Records the position the new screen is about to take, which is the current list size, and
     * then appends it, so the index points at this screen. For example, with three screens already
     * listed the index becomes 3. A repeated AddInstance element moves the index to the newest
     * copy.
     */
    private static void parseAddInstance(XmlPullParser parser, SettingsScreen parent) throws IOException, XmlPullParserException {
    	AddInstanceScreen addInstance = new AddInstanceScreen();
    	parseViewIfPresent(parser, addInstance);
    	parent.setAddInstanceIndex(parent.getScreens().size());
    	parent.getScreens().add(addInstance);
    }

    /**
     * Adds no screen of its own. Each FingerprintRecognition or FaceRecognition child appends its
     * own screen and sets its own index on parent, so an element with neither child changes
     * nothing.
     */
    private static void parseActivateBiometricSensor(XmlPullParser parser, SettingsScreen parent) throws IOException, XmlPullParserException {
    	if(!parser.isEmptyElementTag()) {
	    	int e;
	    	do {
	    		parser.nextTag();
	    		e = parser.getEventType();
	    		
	    		if(e == XmlPullParser.START_TAG) {
		    		String name = parser.getName();    			
		
		    		if ("FingerprintRecognition".equals(name)) {
		    			parseFingerprintRecognition(parser, parent);
		    		} else if("FaceRecognition".equals(name)) {
		    			parseFaceRecognition(parser, parent);
		    		}
	    		}
	    	}
	    	while(!(e==XmlPullParser.END_TAG && "ActivateBiometricSensor".equals(parser.getName())));
    	}
    }

    /**
     * Attributes are read before the children, so the password flags are set whether or not any
     * child element follows.
     */
    private static void parseActivationData(XmlPullParser parser, StandardActivation dataActivation) throws IOException, XmlPullParserException {
    	for(int i=0; i<parser.getAttributeCount(); i++) {
    		String n = parser.getAttributeName(i);
    		String v = parser.getAttributeValue(i);
    		if("useActivationPassword".equals(n)) {
    			dataActivation.setUseActivationPassword(parseBoolean(v));
    		} else if("checksumOnActivationPassword".equals(n)) {
    			dataActivation.setChecksumOnActivationPassword(parseBoolean(v));
    		}
    	}
    	
    	if(!parser.isEmptyElementTag()) {
	    	int e;
	    	do {
	    		parser.nextTag();
	    		e = parser.getEventType();
	    		
	    		if(e == XmlPullParser.START_TAG) {
		    		String name = parser.getName();    			
		
		    		// Online and offline children each set the online flag, so when both appear
		    		// the later one decides. Both option objects still keep whatever was parsed
		    		// into them.
		    		if("OnlineActivationData".equals(name)) {
		    			dataActivation.setOnline(true);
		    			parseOnlineActivationData(parser, dataActivation.getOnlineActivationData());
		    		} else if("OfflineActivationData".equals(name)) {
		    			dataActivation.setOnline(false);
		    			parseOfflineActivationData(parser, dataActivation.getOfflineActivationData());
		    		} else if("View".equals(name)) {
		    			parseView(parser, dataActivation);
		    		}
	    		}
	    	}
	    	while(!(e==XmlPullParser.END_TAG && "ActivationData".equals(parser.getName())));
    	}
    }

    /**
     * Each attribute value is stored unchanged through the matching Key setter, without checking.
     * An attribute that is absent leaves the earlier value.
     */
    private static void parseActivationResponse(XmlPullParser parser, ErrorResponse error) {
    	for(int i=0; i<parser.getAttributeCount(); i++) {
    		String n = parser.getAttributeName(i);
    		String v = parser.getAttributeValue(i);
    		if("serverTime".equals(n)) {
    			error.setServerTimeKey(v);
    		} else if("xfad".equals(n)) {
    			error.setXfadKey(v);
    		} else if("retCode".equals(n)) {
    			error.setRetCodeKey(v);
    		} else if("message".equals(n)) {
    			error.setMessageKey(v);
    		}
    	}
    }

    /**
     * The flag is written only when an enabled attribute is present: "true" sets it and any other
     * text clears it. Without the attribute the earlier value stays.
     */
    private static void parseAdvancedActivation(XmlPullParser parser, ServerResponse response) {
    	for(int i=0; i<parser.getAttributeCount(); i++) {
    		String n = parser.getAttributeName(i);
    		String v = parser.getAttributeValue(i);
    		if("enabled".equals(n)) {
    			response.setAdvancedActivationV1(parseBoolean(v));
    		}
    	}
    }

    /**
     * Builds one ActionModel from the Action element's attributes and its InputData, OutputData
     * and View children. It is appended to the list only after the children are read, so a failing
     * child leaves it out of the list.
     */
    private static void parseAction(XmlPullParser parser, ApplicationList actions) throws IOException, XmlPullParserException {
    	ActionModel action = new ActionModel();
    	action.setParent(actions);
    	
    	for(int i=0; i<parser.getAttributeCount(); i++) {
    		String n = parser.getAttributeName(i);
    		String v = parser.getAttributeValue(i);
    		if("id".equals(n)) {
    			action.setId(v);
    		} else if("cryptoAppIndex".equals(n)) {
    			// The separate flag records that an index was given, so an explicit 0 can be told
    			// apart from a missing attribute. A value that is not a number throws
    			// NumberFormatException, which parseConfiguration turns into a
    			// ControllerException.
    			action.setCryptoAppIndexSet(true);
    			action.setCryptoAppIndex(Integer.parseInt(v));
    		} else if("generateResponseWithScore".equals(n)) {
    			action.setGenerateResponseWithScore(parseBoolean(v));
    		} else if("actionTrigger".equals(n)) {
    			action.setActionTrigger(parseActionTrigger(v));
    		}
    	}

    	// For a self-closing Action the parser stays on its start tag, and the enclosing loop then
    	// passes over the end tag the parser reports next.
    	if(!parser.isEmptyElementTag()) {
	    	int e;
	    	do {
	    		parser.nextTag();            	
	    		e = parser.getEventType();
	    		
	    		if(e == XmlPullParser.START_TAG) {
		    		String name = parser.getName();
		
		    		if("InputData".equals(name)) {
		    			parseInputData(parser, action);
		    		} else if("OutputData".equals(name)) {
		    			parseOutputData(parser, action.getOutputData());
		    		} else if("View".equals(name)) {
		    			parseView(parser, action);
		    		}
	    		}
	    	}
	    	while(!(e==XmlPullParser.END_TAG && "Action".equals(parser.getName())));
    	}
    	
    	// Appending last keeps Separators, TextSeparators and other actions in document order
    	// around this entry.
    	actions.getApplications().add(action);
    }

    /**
     * Reads the application screen's View and its ActionsList. The list's launchAtStartup
     * attribute is read inside parseActionsList, not here.
     */
    private static void parseApplications(XmlPullParser parser, ApplicationList applications) throws IOException, XmlPullParserException {
    	int e;
    	do {
    		parser.nextTag();
    		e = parser.getEventType();
    		
    		if(e == XmlPullParser.START_TAG) {
	    		String name = parser.getName();
	
	    		if("View".equals(name)) {
	    			parseView(parser, applications);
	    		} else if("ActionsList".equals(name)) {
	    			parseActionsList(parser, applications);
	    		}
    		}
    	}
    	while(!(e==XmlPullParser.END_TAG && "Applications".equals(parser.getName())));
    }

    /**
     * Takes the secure channel action id from the attribute, then collects any whitelist URLs from
     * the App2AppSecureChannelWhiteListURLs child.
     */
    private static void parseApp2App(XmlPullParser parser, com.cyvevex.dp4mobile.common.models.config.activation.ActivationSettings settings) throws IOException, XmlPullParserException {
    	for(int i=0; i<parser.getAttributeCount(); i++) {
    		String n = parser.getAttributeName(i);
    		String v = parser.getAttributeValue(i);
    		if("secureChannelActionId".equals(n)) {
    			settings.setSecureChannelActionId(v);
    		}
    	}
    	
    	// This loop has no empty-element check: a self-closing App2App reports its end tag at
    	// once, which ends the loop.
    	int e;
    	do {
    		parser.nextTag();
    		e = parser.getEventType();
    		
    		if(e == XmlPullParser.START_TAG) {
	    		String name = parser.getName();
	
	    		if("App2AppSecureChannelWhiteListURLs".equals(name)) {
	    			parseApp2AppWhiteList(parser, settings.getApp2AppWhiteListUrls());
	    		}
    		}
    	}
    	while(!(e==XmlPullParser.END_TAG && "App2App".equals(parser.getName())));
    }

    /**
     * Each URL child becomes a new HttpRequest appended in document order, so duplicates stay as
     * separate entries. Children with other names are passed over.
     */
    private static void parseApp2AppWhiteList(XmlPullParser parser, List<HttpRequest> urls) throws IOException, XmlPullParserException {
    	int e;
    	do {
    		parser.nextTag();
    		e = parser.getEventType();
    		
    		if(e == XmlPullParser.START_TAG) {
	    		String name = parser.getName();
	
	    		if("URL".equals(name)) {
	    			HttpRequest url = new HttpRequest();
	    			parseUrl(parser, url);
	    			urls.add(url);
	    		}
    		}
    	}
    	while(!(e==XmlPullParser.END_TAG && "App2AppSecureChannelWhiteListURLs".equals(parser.getName())));
    }

    /**
     * Appends one Bounds per AuthorizedZone child, using the compass attributes as its edges.
     */
    private static void parseAuthorizedZones(XmlPullParser parser, Recording geolocationSettings) throws IOException, XmlPullParserException {
    	int e;
    	do {
    		parser.nextTag();
    		e = parser.getEventType();
    		
    		if(e == XmlPullParser.START_TAG) {
	    		String name = parser.getName();
	
	    		// north goes to top, west to left, south to bottom and east to right. For example
	    		// north="50.9" sets top to 50.9. An edge with no attribute keeps the Bounds
	    		// default, and a value that is not a number throws NumberFormatException.
	    		if("AuthorizedZone".equals(name)) {
	    			Bounds zone = new Bounds();
	    			for(int i=0; i<parser.getAttributeCount(); i++) {
	    				String n = parser.getAttributeName(i);
	    				String v = parser.getAttributeValue(i);
	    				if("north".equals(n)) {
	    					zone.setTop(Double.parseDouble(v));
	    				} else if("west".equals(n)) {
	    					zone.setLeft(Double.parseDouble(v));
	    				} else if("south".equals(n)) {
	    					zone.setBottom(Double.parseDouble(v));
	    				} else if("east".equals(n)) {
	    					zone.setRight(Double.parseDouble(v));
	    				}
	    			}
	    			// A zone with no attributes is still appended, holding only default edges.
	    			geolocationSettings.getAuthorizedZones().add(zone);
	    		}
    		}
    	}
    	while(!(e==XmlPullParser.END_TAG && "AuthorizedZones".equals(parser.getName())));
    }

    /**
     * Routes each compatibility child to the part of the ServerResponse it configures. Only
     * DataFields has children of its own to walk.
     */
    private static void parseBackwardCompatibility(XmlPullParser parser, ServerResponse response) throws IOException, XmlPullParserException {
    	int e;
    	do {
    		parser.nextTag();
    		e = parser.getEventType();
    		
    		if(e == XmlPullParser.START_TAG) {
	    		String name = parser.getName();    			
	
	    		if ("Challenge".equals(name)) {
	    			parseChallenge(parser, response.getChallenge());
	    		} else if("DataFields".equals(name)) {
	    			parseDataFields(parser, response);
	    		} else if ("ActivationResponse".equals(name)) {
	    			// ActivationResponse and SynchronizeTimeResponse carry only attributes, so
	    			// their helpers do not move the parser.
	    			parseActivationResponse(parser, response.getActivationResponse());
	    		} else if ("SynchronizeTimeResponse".equals(name)) {
	    			parseSynchronizeTimeResponse(parser, response.getSynchronizeTimeResponse());
	    		} else if("AdvancedActivationV1".equals(name)) {
	    			parseAdvancedActivation(parser, response);
	    		} else if("ChecksumV1".equals(name)) {
	    			parseChecksum(parser, response);
	    		}
    		}
    	}
    	while(!(e==XmlPullParser.END_TAG && "BackwardCompatibility".equals(parser.getName())));
    }

    /**
     * The weight is parsed as a double, so "0.25" gives 0.25. Text that is not a number throws
     * NumberFormatException.
     */
    private static void parseBiometryProtected(XmlPullParser parser, StyleParams scoreGeneration) {
    	for(int i=0; i<parser.getAttributeCount(); i++) {
    		String n = parser.getAttributeName(i);
    		String v = parser.getAttributeValue(i);
    		if("weight".equals(n)) {
    			scoreGeneration.setBiometryProtectedWeight(Double.parseDouble(v));
    		}
    	}
    }

    /**
     * Case-sensitive match with no trimming: "true" gives true, while "TRUE", "1", " true" and
     * null all give false.
     */
    private static boolean parseBoolean(String v) {
		return "true".equals(v);	
	}

    /**
     * Also fills each Slot for parseDataFields. The lengths are parsed as ints, and an absent
     * attribute leaves the Slot's default.
     */
    private static void parseChallenge(XmlPullParser parser, Slot slot) {
    	for(int i=0; i<parser.getAttributeCount(); i++) {
    		String n = parser.getAttributeName(i);
    		String v = parser.getAttributeValue(i);
    		if("minLength".equals(n)) {
    			slot.setMinLength(Integer.parseInt(v));
    		} else if("maxLength".equals(n)) {
    			slot.setMaxLength(Integer.parseInt(v));
    		}
    	}
    }

    /**
     * Same pattern as the other settings screens: the index is the list size before the screen is
     * appended.
     */
    private static void parseChangePassword(XmlPullParser parser, SettingsScreen parent) throws IOException, XmlPullParserException {
    	ChangePasswordScreen form = new ChangePasswordScreen();
    	parseViewIfPresent(parser, form);
    	parent.setChangePasswordIndex(parent.getScreens().size());
    	parent.getScreens().add(form);
    }

    /**
     * As with AdvancedActivationV1, only a present enabled attribute writes the flag, and only
     * "true" turns it on.
     */
    private static void parseChecksum(XmlPullParser parser, ServerResponse response) {
    	for(int i=0; i<parser.getAttributeCount(); i++) {
    		String n = parser.getAttributeName(i);
    		String v = parser.getAttributeValue(i);
    		if("enabled".equals(n)) {
    			response.setChecksumV1(parseBoolean(v));
    		}
    	}
    }

    /**
     * The mandatory attribute is passed to setUpdateAvailable. The CheckUpdateRequest and
     * UpdateRequest children each fill one HttpRequest through parseUrl.
     */
    private static void parseCheckUpdate(XmlPullParser parser, UpdateScreen checkUpdate) throws IOException, XmlPullParserException {
    	for(int i=0; i<parser.getAttributeCount(); i++) {
    		String n = parser.getAttributeName(i);
    		String v = parser.getAttributeValue(i);
    		if("mandatory".equals(n)) {
    			checkUpdate.setUpdateAvailable(parseBoolean(v));
    		}
    	}
    	
    	int e;
    	do {
    		parser.nextTag();
    		e = parser.getEventType();
    		
    		// 2 and 3 are the values of XmlPullParser.START_TAG and END_TAG, so these tests match
    		// the named constants used elsewhere.
    		if(e == 2) {
	    		String name = parser.getName();    			
	
	    		if ("View".equals(name)) {
	    			parseView(parser, checkUpdate);
	    		} else if ("CheckUpdateRequest".equals(name)) {
	    			// isNextTagDifferent moves onto the first child and reports whether one
	    			// exists. That child is read as a URL whatever its name. With no child, the
	    			// parser rests on this element's end tag and the request is left as it was.
	    			if(isNextTagDifferent(parser)) {
	    				parseUrl(parser, checkUpdate.getUpdateDialog());
	    			}
	    		} else if("UpdateRequest".equals(name)) {
	    			// setMandatory(true) is applied only when the UpdateRequest element has a
	    			// child.
	    			if(isNextTagDifferent(parser)) {
	    				parseUrl(parser, checkUpdate.getCheckDialog());
	    				checkUpdate.setMandatory(true);
	    			}
	    		}
    		}
    	}
    	while(!(e==3 && "CheckUpdate".equals(parser.getName())));
    }

    /**
     * The color is six hex digits handled by parseColor, and the alpha is a separate hex number,
     * so alpha="80" gives 128 and "FF" gives 255. parseColor sets only the red, green and blue
     * parts, so the attribute order does not matter.
     */
    private static void parseColorAndAlpha(XmlPullParser parser, AlphaColor colorAndAlpha) {
		for(int i=0; i<parser.getAttributeCount(); i++) {
    		String n = parser.getAttributeName(i);
    		String v = parser.getAttributeValue(i);
    		if("color".equals(n)) {
    			parseColor(v, colorAndAlpha);
    		} else if("alpha".equals(n)) {
    			// The alpha value is hexadecimal, so a decimal-looking "50" gives 80, not 50.
    			colorAndAlpha.setAlpha(Integer.parseInt(v, 16));
    		}
    	}
	}

    /**
     * Reads a six-digit RRGGBB hex string, so "FF8000" gives red 255, green 128 and blue 0. A
     * string shorter than six characters throws StringIndexOutOfBoundsException, a leading '#'
     * throws NumberFormatException, and characters after the sixth are ignored. Alpha is never
     * touched here.
     */
    public static void parseColor(String v, Rgb rgb) {
		rgb.setRed(Integer.parseInt(v.substring(0, 2), 16));
		rgb.setGreen(Integer.parseInt(v.substring(2, 4), 16));
		rgb.setBlue(Integer.parseInt(v.substring(4, 6), 16));
	}

    /**
     * Like parseColorAndAlpha but without alpha; only the color attribute is read.
     */
    private static void parseColorOnly(XmlPullParser parser, Rgb color) {
    	for(int i=0; i<parser.getAttributeCount(); i++) {
    		String n = parser.getAttributeName(i);
    		String v = parser.getAttributeValue(i);
    		if("color".equals(n)) {
    			parseColor(v, color);
    		}
    	}
	}

    /**
     * Single entry point for a configuration stream. It returns a fully walked model, or throws
     * ControllerException when anything fails, so callers never receive a half-filled model.
     */
    public static ActivationSettings parseConfiguration(InputStream in) throws ControllerException {
    	ActivationSettings config = new ActivationSettings();
    	// Both style tables are replaced on every call, so styles and bindings from an earlier
    	// parse never leak into this one.
    	textStyles = new Hashtable<String, TextStyle>();
    	textStyleBindings = new Hashtable<String, List<TextStyle>>();

    	try {
			XmlPullParser parser = Xml.newPullParser();
			// The stream is decoded as UTF-8, whatever encoding the XML declaration may name.
			parser.setInput(in, "UTF-8");
	    	
			// parseHeaderInfo leaves the parser on the second start tag of the document. The loop
			// below walks that element's children.
			parseHeaderInfo(parser, config);

	    	int e;
	    	// Runs until the end tag named DIGIPASS. nextTag throws XmlPullParserException on
	    	// non-whitespace text between tags, so the format carries every value in attributes.
	    	// Top-level elements may come in any order, apart from what parseGeneral needs.
	    	do {
	    		parser.nextTag();
	    		e = parser.getEventType();
	    		
	    		if(e == XmlPullParser.START_TAG) {
	    			String name = parser.getName();    			
	
		    		if("RootDetection".equals(name)) {
		    			parseRootDetection(parser, config.getRootDetection());
		    		} else if("EULA".equals(name)) {
		    			parseEula(parser, config.getScreenConfig());
		    		} else if("MultiInstance".equals(name)) {
		    			parseMultiInstanceSettings(parser, config.getMultiInstance());
		    		} else if("Activations".equals(name)) {
		    			parseActivations(parser, config.getActivationFlow());
		    		} else if("Applications".equals(name)) {
		    			parseApplications(parser, config.getApplicationList());
		    		} else if("Notifications".equals(name)) {
		    			parseNotifications(parser, config.getNotifications());
		    		} else if("Settings".equals(name)) {
		    			parseSettings(parser, config.getSettings());
		    		} else if("General".equals(name)) {
		    			// parseGeneral merges its defaults only into models that are already
		    			// parsed. Sections that appear after General in the document are not
		    			// filled from it.
		    			parseGeneral(parser, config);
		    		} else if("BackwardCompatibility".equals(name)) {
		    			parseBackwardCompatibility(parser, config.getBackwardCompatibility());
		    		}
		    	}
	    	}
	    	while(!(e==XmlPullParser.END_TAG && "DIGIPASS".equals(parser.getName())));
	    	
	    	// Runs after the whole document is read, so class references registered before
	    	// TextLayouts still receive their styles.
	    	applyTextStyleBindings();
	    	
		} catch (Exception error) {
			throw new ControllerException("Unable to parse the XML file: " + error.getMessage(), error);
		}
    	
		// Reached only when the walk and the style binding both finished.
		return config;
    }

    /**
     * Reads the context threshold as a double, then the GeolocationAuthorizedPosition child's
     * weight.
     */
    private static void parseContextCategory(XmlPullParser parser, StyleParams contextCategory) throws IOException, XmlPullParserException {
    	for(int i=0; i<parser.getAttributeCount(); i++) {
    		String n = parser.getAttributeName(i);
    		String v = parser.getAttributeValue(i);
    		if("threshold".equals(n)) {
    			contextCategory.setContextThreshold(Double.parseDouble(v));
    		}
    	}
    	
    	int e;
    	do {
    		parser.nextTag();
    		e = parser.getEventType();
    		
	    	if(e == XmlPullParser.START_TAG) {
	    		String name = parser.getName();    			
	
	    		if("GeolocationAuthorizedPosition".equals(name)) {
	    			parseGeolocationAuthorizedPosition(parser, contextCategory);
	    		}
	    	}
    	}
    	while(!(e==XmlPullParser.END_TAG && "ContextCategory".equals(parser.getName())));
	}

    /**
     * Writes one Slot per child start tag, whatever its name, into positions 0, 1, 2 and so on.
     * List.set needs those positions to exist already: three children need a list of at least
     * three entries, otherwise set throws IndexOutOfBoundsException and the whole parse fails.
     */
    private static void parseDataFields(XmlPullParser parser, ServerResponse response) throws IOException, XmlPullParserException {
    	int i = 0;
    	int e;
    	do {
    		parser.nextTag();
    		e = parser.getEventType();

    		if(e == XmlPullParser.START_TAG) {
    			Slot s = new Slot();
	    		parseChallenge(parser, s);
	    		// Replaces the entry at that position instead of appending, so the list size stays
	    		// the same.
	    		response.getDataFields().set(i, s);
	    		i++;
    		}
    	}
    	while(!(e==XmlPullParser.END_TAG && "DataFields".equals(parser.getName())));
    }

    /**
     * Index-then-append, as for the other settings screens; the optional first child is read as a
     * View.
     */
    private static void parseDeleteInstance(XmlPullParser parser, SettingsScreen parent) throws IOException, XmlPullParserException {
    	DeleteInstanceScreen deleteInstance = new DeleteInstanceScreen();
    	parseViewIfPresent(parser, deleteInstance);
    	parent.setDeleteIndex(parent.getScreens().size());
    	parent.getScreens().add(deleteInstance);
    }

    /**
     * A DigipassInfo element gives an InstanceInfoScreen, recorded under the instance info index.
     */
    private static void parseDigipassInfo(XmlPullParser parser, SettingsScreen parent) throws IOException, XmlPullParserException {
    	InstanceInfoScreen instanceInfo = new InstanceInfoScreen();
    	parseViewIfPresent(parser, instanceInfo);
    	parent.setInstanceInfoIndex(parent.getScreens().size());
    	parent.getScreens().add(instanceInfo);
    }

    /**
     * The enabled attribute sets the EULA's visibility and fileName is stored as given. The class
     * attribute ties the EULA buttons' style to a named text style.
     */
    private static void parseEula(XmlPullParser parser, EulaPage eulaSettings) throws IOException, XmlPullParserException {
    	for(int i=0; i<parser.getAttributeCount(); i++) {
    		String n = parser.getAttributeName(i);
    		String v = parser.getAttributeValue(i);
    		if("enabled".equals(n)) {
    			eulaSettings.setVisible(parseBoolean(v));
    		} else if("fileName".equals(n)) {
    			eulaSettings.setFileName(v);
    		} else if("class".equals(n)) {
				// Only registers the binding; the style is copied in at the end of the parse, once
				// TextLayouts has been read.
				registerTextStyleBinding(v, eulaSettings.getButtons());
			}
    	}

    	// Runs after the attribute loop because it moves the parser off the EULA start tag, after
    	// which its attributes can no longer be read.
    	parseViewIfPresent(parser, eulaSettings);
    }

    /**
     * Only View children are used. A self-closing element leaves the defaults, which parseGeneral
     * may later fill.
     */
    private static void parseExtraActivationData(XmlPullParser parser, ExtraActivationData extraData) throws IOException, XmlPullParserException {
    	if(!parser.isEmptyElementTag()){
	    	int e;
	    	do {
	    		parser.nextTag();
	    		e = parser.getEventType();
	    		
	    		if(e == XmlPullParser.START_TAG) {
	    			String name = parser.getName();    			
		    		
		    		if("View".equals(name)) {
		    			parseView(parser, extraData);
		    		}
	    		}
	    	}
	    	while(!(e==XmlPullParser.END_TAG && "ExtraActivationData".equals(parser.getName())));
    	}
	}

    /**
     * The face screen gets the biometric face index, set just before it is appended.
     */
    private static void parseFaceRecognition(XmlPullParser parser, SettingsScreen parent) throws IOException, XmlPullParserException {
    	BiometricFaceScreen bioFace = new BiometricFaceScreen();
    	parseViewIfPresent(parser, bioFace);
    	parent.setBiometricFaceIndex(parent.getScreens().size());
    	parent.getScreens().add(bioFace);
    }

    /**
     * The fingerprint screen gets its own index, set the same way as the face screen's.
     */
    private static void parseFingerprintRecognition(XmlPullParser parser, SettingsScreen parent) throws IOException, XmlPullParserException {
    	BiometricFingerprintScreen bioFinger = new BiometricFingerprintScreen();
    	parseViewIfPresent(parser, bioFinger);
    	parent.setBiometricFingerprintIndex(parent.getScreens().size());
    	parent.getScreens().add(bioFinger);
    }

    /**
     * Copies the functional flags onto the general settings, then reads the nested GlobalPassword,
     * App2App, Geolocation and ScoreGeneration children.
     */
    private static void parseFunctional(XmlPullParser parser, com.cyvevex.dp4mobile.common.models.config.activation.ActivationSettings settings) throws IOException, XmlPullParserException {
    	for(int i=0; i<parser.getAttributeCount(); i++) {
    		String n = parser.getAttributeName(i);
    		String v = parser.getAttributeValue(i);
    		if("authorizeCopyPaste".equals(n)) {
    			settings.setAuthorizeCopyPaste(parseBoolean(v));
    		} else if("passwordConfirmation".equals(n)) {
    			settings.setPasswordConfirmation(parseBoolean(v));
    		} else if("passwordFormat".equals(n)) {
    		    // "alphanumeric" gives 2, "numeric" gives 3, and any other value gives 1.
    		    settings.setPasswordFormat(parsePasswordFormat(v));
    		} else if("deviceIdentificationMethod".equals(n)) {
    			settings.setDeviceIdentificationMethod(v);
    		} else if("deviceIdentificationMigrationEnabled".equals(n)) {
    			settings.setDeviceIdentificationMigrationEnabled(parseBoolean(v));
    		} else if("allowPasswordFallback".equals(n)) {
        		settings.setAllowPasswordFallback(parseBoolean(v));
    		} else if("closeInBackground".equals(n)) {
    			settings.setCloseInBackground(parseBoolean(v));
    		} else if("restoreDataFieldsOnResume".equals(n)) {
    			settings.setRestoreDataFieldsOnResume(parseBoolean(v));
    		} else if("reactivateOnSVUpdate".equals(n)) {
    			settings.setReactivateOnSVUpdate(parseBoolean(v));
    		} else if("sslPinningEnabled".equals(n)) {
    			settings.setSslPinningEnabled(parseBoolean(v));
    		} else if("gatewayAPIKey".equals(n)) {
    			settings.setGatewayApiKey(v);
    		}
    	}
    	
    	// This loop has no empty-element check: a self-closing Functional reports its end tag at
    	// once, which ends the loop.
    	int e;
    	do {
    		parser.nextTag();
    		e = parser.getEventType();
    		
    		if(e == XmlPullParser.START_TAG) {
	    		String name = parser.getName();    			
	    		
	    		if("GlobalPassword".equals(name)) {
	    			parseGlobalPassword(parser, settings.getGlobalPassword());
	    		} else if("App2App".equals(name)) {
		    		parseApp2App(parser, settings);
	    		} else if("Geolocation".equals(name)) {
	    			parseGeolocation(parser, settings.getGeolocation());
	    		} else if("ScoreGeneration".equals(name)) {
	    			parseScoreGeneration(parser, settings.getScoreGeneration());
	    		}
    		}
    	}
    	while(!(e==XmlPullParser.END_TAG && "Functional".equals(parser.getName())));
	}

    /**
     * Turns geolocation on as soon as the element is present, even with no attributes or zones.
     * timeout and accuracy are parsed as ints.
     */
    private static void parseGeolocation(XmlPullParser parser, Recording geolocationSettings) throws IOException, XmlPullParserException {
    	geolocationSettings.setEnabled(true);
    	for(int i=0; i<parser.getAttributeCount(); i++) {
    		String n = parser.getAttributeName(i);
    		String v = parser.getAttributeValue(i);
    		if("timeout".equals(n)) {
    			geolocationSettings.setTimeout(Integer.parseInt(v));
    		} else if("accuracy".equals(n)) {
    			geolocationSettings.setAccuracy(Integer.parseInt(v));
    		}
    	}

    	int e;
    	do {
    		parser.nextTag();
    		e = parser.getEventType();
    		
    		if(e == XmlPullParser.START_TAG) {
	    		String name = parser.getName();    			
	
	    		if("AuthorizedZones".equals(name)) {
	    			parseAuthorizedZones(parser, geolocationSettings);
	    		}
    		}
    	}
    	while(!(e==XmlPullParser.END_TAG && "Geolocation".equals(parser.getName())));
	}

    /**
     * Stores the geolocation weight used by score generation; the text must parse as a double.
     */
    private static void parseGeolocationAuthorizedPosition(XmlPullParser parser, StyleParams authorizedPosition) {
		for(int i=0; i<parser.getAttributeCount(); i++) {
    		String n = parser.getAttributeName(i);
    		String v = parser.getAttributeValue(i);
    		if("weight".equals(n)) {
    			authorizedPosition.setGeolocationWeight(Double.parseDouble(v));
    		}
    	}
	}

    /**
     * Fills the general settings object from View, Functional, Layout, DPPlus and CheckUpdate,
     * then pushes its values into the other models through their mergeMissing methods.
     */
    private static void parseGeneral(XmlPullParser parser, ActivationSettings settings) throws IOException, XmlPullParserException {
    	// This is the same object settings.getGeneral() returns, so the parsed values also stay in
    	// the configuration.
    	com.cyvevex.dp4mobile.common.models.config.activation.ActivationSettings mergeTarget = settings.getGeneral();

    	int e;
    	do {
    		parser.nextTag();
    		e = parser.getEventType();
    		
    		if(e == XmlPullParser.START_TAG) {
	    		String name = parser.getName();    			
	
	    		if("View".equals(name)) {
	    			parseView(parser, mergeTarget);
	    		} else if("Functional".equals(name)) {
	    			parseFunctional(parser, mergeTarget);
	    		} else if("Layout".equals(name)) {
	    			parseLayout(parser, mergeTarget.getLayout());
	    		} else if("DPPlus".equals(name)) {
	    			// DPPlus is read as a View into the enable screen of the general settings.
	    			parseView(parser, mergeTarget.getEnableScreen());
	    		} else if("CheckUpdate".equals(name)) {
	    			parseCheckUpdate(parser, mergeTarget.getUpdateScreen());
	    			// Marked as activated whenever a CheckUpdate element is present, whatever its
	    			// content.
	    			mergeTarget.setActivated(true);
	    		}
    		}
    	}
    	while(!(e==XmlPullParser.END_TAG && "General".equals(parser.getName())));

    	// Each mergeMissing call receives the general settings. Sections parsed after General miss
    	// this step: for example, if Settings follows General in the file, its screens get no
    	// merge.
    	settings.getScreenConfig().mergeMissing(mergeTarget);
    	settings.getMultiInstance().mergeMissing(mergeTarget);
    	settings.getActivationFlow().mergeMissing(mergeTarget);
    	// Standard entries merge their activation data, extra data and post-activation parts, and
    	// multi-device entries merge four parts. Any other item that is a Form merges itself, and
    	// items of other types are left alone.
    	for(int i = 0; i < settings.getActivationFlow().getItems().size(); i++) {
    		Object item = settings.getActivationFlow().getItems().get(i);
    		if(item instanceof StandardActivationEntry) {
    			StandardActivationEntry auth = (StandardActivationEntry)item;
    			auth.getActivationData().mergeMissing(mergeTarget);
    			auth.getExtraActivationData().mergeMissing(mergeTarget);
    			auth.getPostActivation().mergeMissing(mergeTarget);
    		} else if(item instanceof MultiDeviceActivation) {
    			MultiDeviceActivation auth = (MultiDeviceActivation)item;
    			auth.getLicenseActivation().mergeMissing(mergeTarget);
    			auth.getInstanceActivation().mergeMissing(mergeTarget);
    			auth.getExtraActivationData().mergeMissing(mergeTarget);
    			auth.getPostActivation().mergeMissing(mergeTarget);
    		} else if(item instanceof Form) {
    			Form form = (Form)item;
    			form.mergeMissing(mergeTarget);
    		}
    	}
    	// Merges the application list, then every application entry that is a Form. Plain
    	// separators that are not Forms are skipped.
    	settings.getApplicationList().mergeMissing(mergeTarget);
    	for(int i = 0; i < settings.getApplicationList().getApplications().size(); i++) {
    		Object item = settings.getApplicationList().getApplications().get(i);
    		if(item instanceof Form) {
    			Form form = (Form)item;
    			form.mergeMissing(mergeTarget);
    		}
    	}
    	settings.getNotifications().mergeMissing(mergeTarget);
    	// The cast has no instanceof check. Items here come from parseNotificationsList, and both
    	// kinds it adds are also passed to parseView, so each of them is a Form.
    	for(int i = 0; i < settings.getNotifications().getItems().size(); i++) {
    		Form form = (Form)settings.getNotifications().getItems().get(i);
    		form.mergeMissing(mergeTarget);
    	}
    	// Every settings screen that is a Form gets the defaults. Reactivation holders and other
    	// non-Form entries are skipped.
    	settings.getSettings().mergeMissing(mergeTarget);
    	for(int i = 0; i < settings.getSettings().getScreens().size(); i++) {
    		Object item = settings.getSettings().getScreens().get(i);
    		if(item instanceof Form) {
    			Form form = (Form)item;
    			form.mergeMissing(mergeTarget);
    		}
    	}
    	// getGeneral() is mergeTarget itself, so this merges the general settings' own enable and
    	// update screens with it.
    	settings.getGeneral().getEnableScreen().mergeMissing(mergeTarget);
    	settings.getGeneral().getUpdateScreen().mergeMissing(mergeTarget);
	}

    /**
     * The element's presence turns the global password on. The expiration attribute, parsed as an
     * int, is passed to setTimeoutSeconds.
     */
    private static void parseGlobalPassword(XmlPullParser parser, TimeoutSettings globalPasswordSettings) {
    	globalPasswordSettings.setEnabled(true);
    	for(int i=0; i<parser.getAttributeCount(); i++) {
    		String n = parser.getAttributeName(i);
    		String v = parser.getAttributeValue(i);
    		if("expiration".equals(n)) {
    			globalPasswordSettings.setTimeoutSeconds(Integer.parseInt(v));
    		}
    	}
	}

    /**
     * Reads header colors for the layout: the title and background colors as RRGGBB, and the
     * background alpha as a hex number.
     */
    private static void parseHeaderColors(XmlPullParser parser, NotificationStyle applicationLayoutHeaderColorsSettings) {
    	for(int i=0; i<parser.getAttributeCount(); i++) {
    		String n = parser.getAttributeName(i);
    		String v = parser.getAttributeValue(i);
    		if("titleColor".equals(n)) {
    			parseColor(v, applicationLayoutHeaderColorsSettings.getHeaderTitleColor());
    		} else if("backgroundColor".equals(n)) {
    			parseColor(v, applicationLayoutHeaderColorsSettings.getHeaderBackgroundColor());
    		} else if("backgroundAlpha".equals(n)) {
    			// Alpha is set apart from parseColor, which writes only the red, green and blue
    			// parts, so backgroundColor and backgroundAlpha may come in either order.
    			applicationLayoutHeaderColorsSettings.getHeaderBackgroundColor().setAlpha(Integer.parseInt(v, 16));
    		}
    	}
	}

    /**
     * Reads locale, name and icon from the second start tag of the document, whose children the
     * main loop in parseConfiguration then walks.
     */
    private static void parseHeaderInfo(XmlPullParser parser, ActivationSettings settings) throws IOException, XmlPullParserException {
    	// The first call lands on the document's outermost start tag and the second on its first
    	// child.
    	readNextTagName(parser);
    	readNextTagName(parser);
    	
    	for(int i=0; i<parser.getAttributeCount(); i++) {
    		String n = parser.getAttributeName(i);
    		String v = parser.getAttributeValue(i);
    		if("locale".equals(n)) {
    			settings.setLocale(v);
    		} else if("name".equals(n)) {
    			settings.setName(v);
    		} else if("icon".equals(n)) {
    			settings.setIcon(v);
    		}
    	}
	}

    /**
     * Moves to the next start tag and returns its name, skipping any end tags on the way. Unlike
     * the element loops, it is not bounded by the current element: if that element has no child,
     * the walk goes on past its end tag into what follows. It stops with null only at an end tag
     * with the name tested below.
     */
    private static String readNextTagName(XmlPullParser parser) throws IOException, XmlPullParserException {
		int e;
		do {
    		e = parser.nextTag();
    		
    		if(e == XmlPullParser.START_TAG) {
    			return parser.getName();
    		}
    	}
    	while(!(e==XmlPullParser.END_TAG && "VASCO".equals(parser.getName())));
		
   		// Returned only when the stop tag is reached before any start tag.
   		return null;
	}

    /**
     * Reads input settings for a whole action, then per-field overrides from the InputDTF
     * children.
     */
    private static void parseInputData(XmlPullParser parser, ActionModel action) throws IOException, XmlPullParserException {
    	for(int i=0; i<parser.getAttributeCount(); i += 1) {
    		String n = parser.getAttributeName(i);
    		String v = parser.getAttributeValue(i);
    		if("inputType".equals(n)) {
    			// Applies one input type to every data field. The InputDTFn children are read
    			// after the attributes, so a per-field inputType overrides it.
    			action.setAllDataFieldsInputType(parseInputType(v));
    		} else if("displayImageContent".equals(n)) {
    			action.setDisplayImageContent(parseBoolean(v));
    		} else if("imageFormat".equals(n)) {
    			action.setImageFormat(parseImageFormat(v));
    		}
    	}
    	
    	// Children other than InputDTF1 to InputDTF8 are passed over, so a ninth field has no
    	// effect.
    	if(!parser.isEmptyElementTag()) {
	    	int e;
	    	do {
	    		parser.nextTag();
	    		e = parser.getEventType();
	    		
	    		if(e == XmlPullParser.START_TAG) {
		    		String name = parser.getName();
		    		if("InputDTF1".equals(name)) {
		    			parseInputDtf(parser, action, 1);
		    		} else if("InputDTF2".equals(name)) {
		    			parseInputDtf(parser, action, 2);
		    		} else if("InputDTF3".equals(name)) {
		    			parseInputDtf(parser, action, 3);
		    		} else if("InputDTF4".equals(name)) {
		    			parseInputDtf(parser, action, 4);
		    		} else if("InputDTF5".equals(name)) {
		    			parseInputDtf(parser, action, 5);
		    		} else if("InputDTF6".equals(name)) {
		    			parseInputDtf(parser, action, 6);
		    		} else if("InputDTF7".equals(name)) {
		    			parseInputDtf(parser, action, 7);
		    		} else if("InputDTF8".equals(name)) {
		    			parseInputDtf(parser, action, 8);
		    		}
	    		}
	    	}
	    	while(!(e==XmlPullParser.END_TAG && "InputData".equals(parser.getName())));
    	}
	}

    /**
     * fieldNumber counts from 1, so InputDTF1 uses array slot 0 and InputDTF8 uses slot 7. The
     * array must therefore hold at least eight entries.
     */
    private static void parseInputDtf(XmlPullParser parser, ActionModel action, int fieldNumber) {
    	// The DataField is changed in place inside the action's array; nothing new is stored.
    	DataField dataField = action.getDataFields()[fieldNumber - 1];
    	for(int i=0; i<parser.getAttributeCount(); i += 1) {
    		String n = parser.getAttributeName(i);
    		String v = parser.getAttributeValue(i);
    		if("inputType".equals(n)) {
    			// Giving an inputType on a field also marks it required. A field that only sets
    			// lengths keeps its required flag unchanged.
    			dataField.setInputType(parseInputType(v));
    			dataField.setRequired(true);
    		} else if("minLength".equals(n)) {
    			dataField.setMinLength(Integer.parseInt(v));
    		} else if("maxLength".equals(n)) {
    			dataField.setMaxLength(Integer.parseInt(v));
    		} else if("runtimeData".equals(n)) {
    			// "version" gives 0, "rootingStatus" gives 1 and "serialNumberSuffix" gives 2. Any
    			// other text gives 3.
    			int runtimeData;
    			if("version".equals(v)) {
    				runtimeData = 0;
    			} else if("rootingStatus".equals(v)) {
    				runtimeData = 1;
    			} else if("serialNumberSuffix".equals(v)) {
    				runtimeData = 2;
    			} else {
    				runtimeData = 3;
    			}
    			dataField.setRuntimeData(runtimeData);
    		}
    	}
    }

    /**
     * "image" gives 1 and "manual" gives 0. Any other value, including a misspelt one, gives 2.
     */
    private static int parseInputType(String v) {
    	if("image".equals(v)) {
			return 1;
		} else if("manual".equals(v)) {
			return 0;
		} else {
			return 2;
		}
	}

    /**
     * A multi-device entry's instance step: the online and offline children each set the online
     * flag, and View gives its screen text.
     */
    private static void parseInstanceActivation(XmlPullParser parser, InstanceActivation instanceActivation) throws IOException, XmlPullParserException {
    	if(!parser.isEmptyElementTag()){
	    	int e;
	    	do {
	    		parser.nextTag();
	    		e = parser.getEventType();
	    		
	    		if(e == XmlPullParser.START_TAG) {
		    		String name = parser.getName();    			
		
		    		if("OnlineInstanceActivation".equals(name)) {
		    			// If both online and offline children appear, the later one sets the flag.
		    			instanceActivation.setOnline(true);
		    			parseOnlineInstanceActivation(parser, instanceActivation.getOnlineInstanceActivation());
		    		} else if("OfflineInstanceActivation".equals(name)) {
		    			instanceActivation.setOnline(false);
		    			parseOfflineInstanceActivation(parser, instanceActivation.getOfflineInstanceActivation());
		    		} else if("View".equals(name)) {
		    			parseView(parser, instanceActivation);
		    		}
	    		}
	    	}
	    	while(!(e==XmlPullParser.END_TAG && "InstanceActivation".equals(parser.getName())));
    	}
    }

    /**
     * The languages screen is recorded under the languages index, in the same way as the other
     * settings screens.
     */
    private static void parseLanguageSelection(XmlPullParser parser, SettingsScreen parent) throws IOException, XmlPullParserException {
    	LanguagesScreen languages = new LanguagesScreen();
    	parseViewIfPresent(parser, languages);
    	parent.setLanguagesIndex(parent.getScreens().size());
    	parent.getScreens().add(languages);
    }

    /**
     * Reads the background resize mode and color from attributes, then the text layouts, header
     * colors, menu item colors, progress bar color and notification image from the children.
     */
    private static void parseLayout(XmlPullParser parser, NotificationStyle layoutSettings) throws IOException, XmlPullParserException {
    	for(int i=0; i<parser.getAttributeCount(); i++) {
    		String n = parser.getAttributeName(i);
    		String v = parser.getAttributeValue(i);
    		if("backgroundResizeMode".equals(n)) {
    			layoutSettings.setBackgroundResizeMode(v);
    		} else if("backgroundColorInLogoResizeMode".equals(n)) {
    			// The attribute holds a six-digit RRGGBB color, so a value such as "FFFFFF" gives
    			// white.
    			parseColor(v, layoutSettings.getBackgroundColor());
    		}
    	}

    	// This loop has no empty-element check: a self-closing Layout reports its end tag at once,
    	// which ends the loop.
    	int e;
    	do {
    		parser.nextTag();
    		e = parser.getEventType();
    		
    		if(e == XmlPullParser.START_TAG) {
	    		String name = parser.getName();    			
	
	    		if("TextLayouts".equals(name)) {
	    			parseTextLayouts(parser, layoutSettings);
	    		} else if("HeaderColors".equals(name)) {
	    			parseHeaderColors(parser, layoutSettings);
	    		} else if("SelectedMenuItemBackgroundColor".equals(name)) {
	    			parseColorAndAlpha(parser, layoutSettings.getSelectedMenuItemBackgroundColor());
	    		} else if("MenuItemBorderColor".equals(name)) {
	    			parseColorOnly(parser, layoutSettings.getMenuItemBorderColor());
	    		} else if("ProgressBar".equals(name)) {
	    			parseColorOnly(parser, layoutSettings.getProgressBarColor());
	    		} else if("Notification".equals(name)) {
	    			parseNotificationImage(parser, layoutSettings);
	    		}
    		}
    	}
    	while(!(e==XmlPullParser.END_TAG && "Layout".equals(parser.getName())));
	}

    /**
     * The weight is parsed as a double and the minimum version is kept as text, unparsed, so any
     * version format passes through.
     */
    private static void parseMinimumVersionAndroid(XmlPullParser parser, StyleParams minVersion) {
    	for(int i=0; i<parser.getAttributeCount(); i++) {
    		String n = parser.getAttributeName(i);
    		String v = parser.getAttributeValue(i);
    		if("weight".equals(n)) {
    			minVersion.setAndroidWeight(Double.parseDouble(v));
    		} else if("version".equals(n)) {
    			minVersion.setAndroidMinimumVersion(v);
    		}
    	}
	}

    /**
     * Same attribute handling as the Android case, stored in the BlackBerry fields.
     */
    private static void parseMinimumVersionBlackBerry(XmlPullParser parser, StyleParams minVersion) {
    	for(int i=0; i<parser.getAttributeCount(); i++) {
    		String n = parser.getAttributeName(i);
    		String v = parser.getAttributeValue(i);
    		if("weight".equals(n)) {
    			minVersion.setBlackBerryWeight(Double.parseDouble(v));
    		} else if("version".equals(n)) {
    			minVersion.setBlackBerryMinimumVersion(v);
    		}
    	}
	}

    /**
     * Same attribute handling as the Android case, stored in the iOS fields.
     */
    private static void parseMinimumVersionIOS(XmlPullParser parser, StyleParams minVersion) {
    	for(int i=0; i<parser.getAttributeCount(); i++) {
    		String n = parser.getAttributeName(i);
    		String v = parser.getAttributeValue(i);
    		if("weight".equals(n)) {
    			minVersion.setIosWeight(Double.parseDouble(v));
    		} else if("version".equals(n)) {
    			minVersion.setIosMinimumVersion(v);
    		}
    	}
	}

    /**
     * Same attribute handling as the Android case, stored in the Windows Phone fields.
     */
    private static void parseMinimumVersionWindowsPhone(XmlPullParser parser, StyleParams minVersion) {
    	for(int i=0; i<parser.getAttributeCount(); i++) {
    		String n = parser.getAttributeName(i);
    		String v = parser.getAttributeValue(i);
    		if("weight".equals(n)) {
    			minVersion.setWindowsPhoneWeight(Double.parseDouble(v));
    		} else if("version".equals(n)) {
    			minVersion.setWindowsPhoneMinimumVersion(v);
    		}
    	}
	}

    /**
     * Builds a multi-device entry from its id, its menu item and up to four sub-steps, then
     * appends it to the flow's items.
     */
    private static void parseMultiDeviceActivation(XmlPullParser parser, ActivationFlow flow) throws IOException, XmlPullParserException {
    	MultiDeviceActivation auth = new MultiDeviceActivation();
    	for(int i=0; i<parser.getAttributeCount(); i += 1) {
    		String n = parser.getAttributeName(i);
    		String v = parser.getAttributeValue(i);
    		if("id".equals(n)) {
    			auth.setId(v);
    		}
    	}

    	if(!parser.isEmptyElementTag()){
	    	int e;
	    	do {
	    		parser.nextTag();
	    		e = parser.getEventType();
	    		
	    		if(e == XmlPullParser.START_TAG) {
		    		String name = parser.getName();    			
		
		    		if("MenuItem".equals(name)) {
		    			parseMenuItemContent(parser, auth.getHint());
		    		} else if("LicenseActivation".equals(name)) {
		    			// Each sub-step's parent is set before it is parsed, and is set only when
		    			// its element is present.
		    			auth.getLicenseActivation().setParent(flow);
		    			parseLicenseActivation(parser, auth.getLicenseActivation());
		    		} else if("InstanceActivation".equals(name)) {
		    			auth.getInstanceActivation().setParent(flow);
		    			parseInstanceActivation(parser, auth.getInstanceActivation());
		    		} else if("ExtraActivationData".equals(name)) {
		    			auth.getExtraActivationData().setParent(flow);
		    			parseExtraActivationData(parser, auth.getExtraActivationData());
		    		} else if("PostActivation".equals(name)) {
		    			// Post-activation is turned on by the element's presence alone; its
		    			// attributes only tune it.
		    			auth.setPostActivationEnabled(true);
		    			auth.getPostActivation().setParent(flow);
		    			parsePostActivation(parser, auth.getPostActivation());
		    		}
	    		}
	    	}
	    	while(!(e==XmlPullParser.END_TAG && "MultiDeviceActivation".equals(parser.getName())));
    	}

    	// Appended even when the element is self-closing, in which case only the id is set.
    	flow.getItems().add(auth);
    }

    /**
     * Multi-instance settings have the shape of a popup: an enabled flag followed by an optional
     * View.
     */
    private static void parseMultiInstanceSettings(XmlPullParser parser, InstanceListScreen multiInstanceSettings) throws IOException, XmlPullParserException {
    	parsePopup(parser, multiInstanceSettings);
	}

    /**
     * Expects a URL element as the very first child. nextTag lands on it and parseUrl reads it
     * into the registration request.
     */
    private static void parseNotificationRegistration(XmlPullParser parser, NotificationScreen parent) throws IOException, XmlPullParserException {
		// nextTag moves exactly one tag, so whitespace may come before the URL but no other
		// element may.
		parser.nextTag(); // URL
    	parseUrl(parser, parent.getRegistrationRequest());
	}

    /**
     * Adds notification transactions to the screen in document order. A title attribute, when
     * present, renames the screen.
     */
    private static void parseNotificationsList(XmlPullParser parser, NotificationScreen parent) throws IOException, XmlPullParserException {
    	// Looks the title up by name with no namespace; when it is absent the screen keeps its
    	// current name.
    	String n = parser.getAttributeValue(null, "title");
    	if(n != null) {
    		parent.setName(n);
    	}
    	
    	int e;
    	do {
    		parser.nextTag();
    		e = parser.getEventType();
    		
    		if(e == XmlPullParser.START_TAG) {
	    		String name = parser.getName();    			
	
	    		if("TransactionDataSigningAction".equals(name)) {
	    			parseNotificationTransaction(parser, parent);
	    		}
	    		// Written as a second if rather than else-if, but the two names differ, so at most
	    		// one branch runs for a tag.
	    		if("SecureChannelAction".equals(name)) {
	    			parseNotificationSecureChannelAction(parser, parent);
	    		}
    		}
    	}
    	while(!(e==XmlPullParser.END_TAG && "NotificationsList".equals(parser.getName())));
	}

    /**
     * Uses the same body reader as the application list's signing action, but sets no index on the
     * notification screen.
     */
    private static void parseNotificationTransaction(XmlPullParser parser, NotificationScreen parent) throws IOException, XmlPullParserException {
    	TransactionDataSigning transaction = new TransactionDataSigning();
    	transaction.setParent(parent);
    	
    	parseTransactionDataSigningBody(parser, transaction);
    	
    	parent.getItems().add(transaction);
    }

    /**
     * Presence alone makes notifications visible; openAtStartup becomes true only for the exact
     * text "true".
     */
    private static void parseNotifications(XmlPullParser parser, NotificationScreen notificationSettings) throws IOException, XmlPullParserException {
    	// Set before the attributes and children, so it holds even for an element with no content.
    	notificationSettings.setVisible(true);
    	for(int i=0; i<parser.getAttributeCount(); i++) {
    		String n = parser.getAttributeName(i);
    		String v = parser.getAttributeValue(i);
    		if("openAtStartup".equals(n)) {
    			notificationSettings.setOpenAtStartup(parseBoolean(v));
    		}
    	}
    	int e;
    	do {
	    	parser.nextTag();
    		e = parser.getEventType();
    		
    		if(e == XmlPullParser.START_TAG) {
	    		String name = parser.getName();    			
	
	    		if("View".equals(name)) {
	    			parseView(parser, notificationSettings);
	    		} else if("NotificationRegistration".equals(name)) {
	    			parseNotificationRegistration(parser, notificationSettings);
	    		} else if("NotificationsList".equals(name)) {
	    			parseNotificationsList(parser, notificationSettings);
	    		}
    		}
    	}
    	while(!(e==XmlPullParser.END_TAG && "Notifications".equals(parser.getName())));
    }

    /**
     * Reads a secure channel action for notifications. Unlike the application list version, every
     * URL child creates a fresh HttpRequest for validation, details and rejection.
     */
    private static void parseNotificationSecureChannelAction(XmlPullParser parser, NotificationScreen parent) throws IOException, XmlPullParserException {
    	SecureTransaction transaction = new SecureTransaction();
    	transaction.setParent(parent);
    	
    	for(int i=0; i<parser.getAttributeCount(); i++) {
    		String n = parser.getAttributeName(i);
    		String v = parser.getAttributeValue(i);
    		if("id".equals(n)) {
    			transaction.setId(v);
    		} else if("name".equals(n)) {
    			// The name attribute is stored through setTemplate.
    			transaction.setTemplate(v);
    		}
    	}

    	if(!parser.isEmptyElementTag()){
	    	int e;
	    	do {
	    		parser.nextTag();
	    		e = parser.getEventType();
	    		
	    		if(e == XmlPullParser.START_TAG) {
		    		String name = parser.getName();    			
		
		    		if ("View".equals(name)) {
		    			parseView(parser, transaction);
		    		} else if("SecureChannelValidation".equals(name)) {
		    			parseSecureChannelValidation(parser, transaction);
		    		} else if("SecureChannelDetails".equals(name)) {
		    			parseSecureChannelDetails(parser, transaction);
		    		} else if("SecureChannelRejection".equals(name)) {
		    			parseSecureChannelRejection(parser, transaction);
		    		}
	    		}
	    	}
	    	while(!(e==XmlPullParser.END_TAG && "SecureChannelAction".equals(parser.getName())));
    	}
    	
    	parent.getItems().add(transaction);
    }

    /**
     * Offline activation options come only from attributes. inputType and imageFormat use the
     * shared code tables, so unknown values give 2.
     */
    private static void parseOfflineActivationData(XmlPullParser parser, ActivationOptions offlineActivationData) {
    	for(int i=0; i<parser.getAttributeCount(); i++) {
    		String n = parser.getAttributeName(i);
    		String v = parser.getAttributeValue(i);
    		if("displayImageContent".equals(n)) {
    			offlineActivationData.setDisplayImageContent(parseBoolean(v));
    		} else if("useERC".equals(n)) {
    			offlineActivationData.setUseErc(parseBoolean(v));
    		} else if("inputType".equals(n)) {
    			offlineActivationData.setInputType(parseInputType(v));
    		} else if("imageFormat".equals(n)) {
    			offlineActivationData.setImageFormat(parseImageFormat(v));
    		} else if("useSerialNumber".equals(n)) {
    			offlineActivationData.setUseSerialNumber(parseBoolean(v));
    		}
    	}
	}

    /**
     * Each pattern's Set flag records that the attribute was present, so even an empty pattern
     * counts as set.
     */
    private static void parseOfflineDisplayOptions(XmlPullParser parser, InputOptions offlineDisplayOptions) {
    	for(int i=0; i<parser.getAttributeCount(); i++) {
    		String n = parser.getAttributeName(i);
    		String v = parser.getAttributeValue(i);
    		if("displaySerialNumber".equals(n)) {
    			offlineDisplayOptions.setDisplaySerialNumber(parseBoolean(v));
    		} else if("responsePattern".equals(n)) {
    			// The flag is set before the value, so a pattern given as an empty string still
    			// counts as set.
    			offlineDisplayOptions.setResponsePatternSet(true);
    			offlineDisplayOptions.setResponsePattern(v);
    		} else if("hostCodePattern".equals(n)) {
    			offlineDisplayOptions.setHostCodePatternSet(true);
    			offlineDisplayOptions.setHostCodePattern(v);
    		} else if("centered".equals(n)) {
    			offlineDisplayOptions.setCentered(parseBoolean(v));
    		}
    	}
	}

    /**
     * An offline help dialog is just a Form whose optional first child is read as a View.
     */
    private static void parseOfflineHelp(XmlPullParser parser, HelpDialog offlineHelp) throws IOException, XmlPullParserException {
    	parseViewIfPresent(parser, offlineHelp);
	}

    /**
     * Only attributes are read; a responsePattern sets its flag together with the value.
     */
    private static void parseOfflineInstanceActivation(XmlPullParser parser, ScanSettings offlineInstanceActivationSettings) {
    	for(int i=0; i<parser.getAttributeCount(); i++) {
    		String n = parser.getAttributeName(i);
    		String v = parser.getAttributeValue(i);
    		if("imageFormat".equals(n)) {
    			offlineInstanceActivationSettings.setImageFormat(parseImageFormat(v));
    		} else if("responsePattern".equals(n)) {
    			offlineInstanceActivationSettings.setResponsePatternSet(true);
    			offlineInstanceActivationSettings.setResponsePattern(v);
    		} else if("centered".equals(n)) {
    			offlineInstanceActivationSettings.setCentered(parseBoolean(v));
    		}
    	}
	}

    /**
     * The imageFormat text goes through parseImageFormat and the result is passed to
     * setAttemptLimit.
     */
    private static void parseOfflineLicenseActivation(XmlPullParser parser, AttemptLimit attemptLimit) {
    	for(int i=0; i<parser.getAttributeCount(); i++) {
    		String n = parser.getAttributeName(i);
    		String v = parser.getAttributeValue(i);
    		if("imageFormat".equals(n)) {
    			attemptLimit.setAttemptLimit(parseImageFormat(v));
    		}
    	}
	}

    /**
     * The offline sync screen is recorded under the offline sync index, in the same way as the
     * other settings screens.
     */
    private static void parseOfflineSynchronization(XmlPullParser parser, SettingsScreen parent) throws IOException, XmlPullParserException {
    	OfflineTimeSyncScreen offlineSyncScreen = new OfflineTimeSyncScreen();
    	parseViewIfPresent(parser, offlineSyncScreen);
    	parent.setOfflineSyncIndex(parent.getScreens().size());
    	parent.getScreens().add(offlineSyncScreen);
    }

    /**
     * Reads the sync request URL and the View, in either order, before the screen is appended.
     */
    private static void parseOnlineSynchronization(XmlPullParser parser, SettingsScreen parent) throws IOException, XmlPullParserException {
    	OnlineTimeSyncScreen onlineSyncScreen = new OnlineTimeSyncScreen();
    	
    	// This loop has no empty-element check: a self-closing element reports its end tag at
    	// once, so the screen is still added with a default request.
    	int e;
    	do {
    		parser.nextTag();
    		e = parser.getEventType();
    		
    		if(e == XmlPullParser.START_TAG) {
	    		String name = parser.getName();
	
	    		if("URL".equals(name)) {
	    			parseUrl(parser, onlineSyncScreen.getSyncRequest());
	    		} else if("View".equals(name)) {
	    			parseView(parser, onlineSyncScreen);
	    		}
    		}
    	}
    	while(!(e==XmlPullParser.END_TAG && "OnlineSynchronization".equals(parser.getName())));

    	// The index is taken only after the children are read, but nothing is appended during that
    	// walk, so it still equals the new screen's position.
    	parent.setOnlineSyncIndex(parent.getScreens().size());
    	parent.getScreens().add(onlineSyncScreen);
    }

    /**
     * The output data is held in ActionOptions: displayed in visible, the validation URL in action
     * and its flag in locked (as IvrSettings reads them); the other fields pair in declaration
     * order: responsePattern in header, hostCodePattern in footer, their flags in pending and
     * biometric, displaySerialNumber in cancellable, centered in allowRetry, internalValidation
     * in closable.
     */
    private static void parseOutputData(XmlPullParser parser, ActionOptions outputData) throws IOException, XmlPullParserException {
    	// Attributes come first, because the optional child check below moves the parser off this
    	// start tag.
    	for(int i=0; i<parser.getAttributeCount(); i++) {
    		String n = parser.getAttributeName(i);
    		String v = parser.getAttributeValue(i);
    		if("displayed".equals(n)) {
    			outputData.setDisplayed(parseBoolean(v));
    		} else if("timeout".equals(n)) {
    			outputData.setTimeout(Integer.parseInt(v));
    		} else if("responsePattern".equals(n)) {
    			outputData.setResponsePatternSet(true);
    			outputData.setResponsePattern(v);
    		} else if("hostCodePattern".equals(n)) {
    			outputData.setHostCodePatternSet(true);
    			outputData.setHostCodePattern(v);
    		} else if("displaySerialNumber".equals(n)) {
    			outputData.setDisplaySerialNumber(parseBoolean(v));
    		} else if("centered".equals(n)) {
    			outputData.setCentered(parseBoolean(v));
    		}
    		// A separate if rather than else-if, but no other branch matches this name, so the
    		// result is the same.
    		if("internalValidation".equals(n)) {
    			outputData.setInternalValidation(parseBoolean(v));
    		}
    	}

    	// A nested URL element describes the validation request
    	if(!parser.isEmptyElementTag() && isNextTagDifferent(parser)) {
    		// Reuses the HttpRequest already held and creates one only when none exists, so a
    		// second OutputData overwrites its fields in place.
    		outputData.setActionSet(true);
    		if(outputData.getAction() == null) {
    			outputData.setAction(new HttpRequest());
    		}
    		// The child read here is the element's first one, whatever it is named.
    		parseUrl(parser, outputData.getAction());
    	}
    }

    /**
     * "alphanumeric" gives 2, "numeric" gives 3, and anything else, including no value, gives 1.
     */
    private static int parsePasswordFormat(String v) {
    	if("alphanumeric".equals(v)) {
			return 2;
		} else if("numeric".equals(v)) {
			return 3;
		} else {
			return 1;
		}
	}

    /**
     * Stores the password-protected weight, parsed as a double, for score generation.
     */
    private static void parsePasswordProtected(XmlPullParser parser, StyleParams scoreGeneration) {
    	for(int i=0; i<parser.getAttributeCount(); i++) {
    		String n = parser.getAttributeName(i);
    		String v = parser.getAttributeValue(i);
    		if("weight".equals(n)) {
    			scoreGeneration.setPasswordProtectedWeight(Double.parseDouble(v));
    		}
    	}
	}

    /**
     * Reads the platform threshold, then the rooting status weight and the per-platform minimum
     * versions from the children.
     */
    private static void parsePlatformCategory(XmlPullParser parser, StyleParams platformCategory) throws IOException, XmlPullParserException {
    	for(int i=0; i<parser.getAttributeCount(); i++) {
    		String n = parser.getAttributeName(i);
    		String v = parser.getAttributeValue(i);
    		if("threshold".equals(n)) {
    			platformCategory.setPlatformThreshold(Double.parseDouble(v));
    		}
    	}
    	
    	int e;
    	do {
    		parser.nextTag();
    		e = parser.getEventType();
    		
	    	if(e == XmlPullParser.START_TAG) {
	    		String name = parser.getName();    			
	
	    		if("RootingStatus".equals(name)) {
	    			parseRootingStatus(parser, platformCategory);
	    		} else if("MinimumVersionAndroid".equals(name)) {
	    			parseMinimumVersionAndroid(parser, platformCategory);
	    		} else if("MinimumVersionIOS".equals(name)) {
	    			parseMinimumVersionIOS(parser, platformCategory);
	    		} else if("MinimumVersionBlackBerryNative".equals(name)) {
	    			parseMinimumVersionBlackBerry(parser, platformCategory);
	    		} else if("MinimumVersionWindowsPhone".equals(name)) {
	    			parseMinimumVersionWindowsPhone(parser, platformCategory);
	    		}
	    	}
    	}
    	while(!(e==XmlPullParser.END_TAG && "PlatformCategory".equals(parser.getName())));
	}

    /**
     * enabled sets visibility, and only "true" makes the popup visible. The View is then read from
     * the first child if there is one.
     */
    private static void parsePopup(XmlPullParser parser, Popup popup) throws IOException, XmlPullParserException {
    	for(int i=0; i<parser.getAttributeCount(); i++) {
    		String n = parser.getAttributeName(i);
    		String v = parser.getAttributeValue(i);
    		if("enabled".equals(n)) {
    			popup.setVisible(parseBoolean(v));
    		}
    	}
    	// Called after the attribute loop because it moves the parser off the start tag.
    	parseViewIfPresent(parser, popup);
    }

    /**
     * Reads binding and crypto index from attributes, then online or offline options and the View
     * from the children.
     */
    private static void parsePostActivation(XmlPullParser parser, PostActivation postActivationSettings) throws IOException, XmlPullParserException {
    	for(int i=0; i<parser.getAttributeCount(); i++) {
    		String n = parser.getAttributeName(i);
    		String v = parser.getAttributeValue(i);
    		if("binding".equals(n)) {
    			postActivationSettings.setBinding(parseBoolean(v));
    		} else if("cryptoAppIndex".equals(n)) {
    			postActivationSettings.setCryptoAppIndex(Integer.parseInt(v));
    		}
    	}

    	if(!parser.isEmptyElementTag()){
	    	int e;
	    	do {
	    		parser.nextTag();
	    		e = parser.getEventType();
	    		
	    		if(e == XmlPullParser.START_TAG) {
		    		String name = parser.getName();    			
		    		
		    		// Online sets online true and offline sets it false. The later element
		    		// wins.
		    		if("OnlinePostActivation".equals(name)) {
		    			postActivationSettings.setOnline(true);
		    			parseOnlinePostActivation(parser, postActivationSettings.getOnlinePostActivation());
		    		} else if("OfflinePostActivation".equals(name)) {
	    				postActivationSettings.setOnline(false);
	    				parseOfflineDisplayOptions(parser, postActivationSettings.getOfflinePostActivation());
		    		} else if("View".equals(name)) {
		    			parseView(parser, postActivationSettings);
		    		}
	    		}
	    	}
	    	while(!(e==XmlPullParser.END_TAG && "PostActivation".equals(parser.getName())));
    	}
	}

    /**
     * The provider info screen is recorded under the provider info index, in the same way as the
     * other settings screens.
     */
    private static void parseProviderInfo(XmlPullParser parser, SettingsScreen parent) throws IOException, XmlPullParserException {
    	ProviderInfoScreen providerInfo = new ProviderInfoScreen();
    	parseViewIfPresent(parser, providerInfo);
    	parent.setProviderInfoIndex(parent.getScreens().size());
    	parent.getScreens().add(providerInfo);
    }

    /**
     * Reads the derivation output settings and the View before appending the screen.
     */
    private static void parseRegenerateDerivationCode(XmlPullParser parser, SettingsScreen parent) throws IOException, XmlPullParserException {
    	TokenDerivationScreen tokenDerivationScreen = new TokenDerivationScreen();
    	
    	int e;
    	do {
    		parser.nextTag();
    		e = parser.getEventType();
    		
    		if(e == XmlPullParser.START_TAG) {
	    		String name = parser.getName();    			
		
		        if("OutputData".equals(name)) {
		        	parseOutputData(parser, tokenDerivationScreen.getOutputData());
		        } else if("View".equals(name)) {
	    			parseView(parser, tokenDerivationScreen);
	    		}
    		}
    	}
    	while(!(e==XmlPullParser.END_TAG && "RegenerateDerivationCode".equals(parser.getName())));

    	// Nothing is appended while the children are read, so the list size is still the new
    	// screen's position.
    	parent.setTokenDerivationIndex(parent.getScreens().size());
    	parent.getScreens().add(tokenDerivationScreen);
    }

    /**
     * The rename screen is recorded under the rename index, in the same way as the other settings
     * screens.
     */
    private static void parseRenameInstance(XmlPullParser parser, SettingsScreen parent) throws IOException, XmlPullParserException {
    	RenameInstanceScreen renameInstance = new RenameInstanceScreen();
    	parseViewIfPresent(parser, renameInstance);
    	parent.setRenameIndex(parent.getScreens().size());
    	parent.getScreens().add(renameInstance);
    }

    /**
     * The policy text is stored as given, without checking; the View comes from the optional first
     * child.
     */
    private static void parseRootDetection(XmlPullParser parser, RootDetectionScreen rootDetectionSettings) throws IOException, XmlPullParserException {
    	for(int i=0; i<parser.getAttributeCount(); i++) {
    		String n = parser.getAttributeName(i);
    		String v = parser.getAttributeValue(i);
    		if("policy".equals(n)) {
    			rootDetectionSettings.setPolicy(v);
    		}
    	}

    	parseViewIfPresent(parser, rootDetectionSettings);
    }

    /**
     * Stores the rooting status weight, parsed as a double, for score generation.
     */
    private static void parseRootingStatus(XmlPullParser parser, StyleParams rootingStatus) {
    	for(int i=0; i<parser.getAttributeCount(); i++) {
    		String n = parser.getAttributeName(i);
    		String v = parser.getAttributeValue(i);
    		if("weight".equals(n)) {
    			rootingStatus.setRootingStatusWeight(Double.parseDouble(v));
    		}
    	}
	}

    /**
     * Presence alone turns score generation on; the three category children then fill thresholds
     * and weights.
     */
    private static void parseScoreGeneration(XmlPullParser parser, StyleParams scoreGeneration) throws IOException, XmlPullParserException {
    	scoreGeneration.setEnabled(true);
    	int e;
    	do {
    		parser.nextTag();
    		e = parser.getEventType();
    		
    		if(e == XmlPullParser.START_TAG) {
	    		String name = parser.getName();    			
	
	    		if("PlatformCategory".equals(name)) {
	    			parsePlatformCategory(parser, scoreGeneration);
	    		} else if("UserCategory".equals(name)) {
	    			parseUserCategory(parser, scoreGeneration);
	    		} else if("ContextCategory".equals(name)) {
	    			parseContextCategory(parser, scoreGeneration);
	    		}
    		}
    	}
    	while(!(e==XmlPullParser.END_TAG && "ScoreGeneration".equals(parser.getName())));
	}

    /**
     * Reads a secure channel action for the application list. The id, image format, response
     * pattern, timeout and score flag come from attributes, and the validation settings and View
     * come from the children.
     */
    private static void parseSecureChannelAction(XmlPullParser parser, ApplicationList parent) throws IOException, XmlPullParserException {
    	SecureTransaction transaction = new SecureTransaction();
    	transaction.setParent(parent);
    	
    	for(int i=0; i<parser.getAttributeCount(); i++) {
    		String n = parser.getAttributeName(i);
    		String v = parser.getAttributeValue(i);
    		if ("id".equals(n)) {
    			transaction.setId(v);
    		} else if("imageFormat".equals(n)) {
    			transaction.setImageFormat(parseImageFormat(v));
    		} else if("responsePattern".equals(n)) {
    			// Flag before value, so an empty pattern still counts as set.
    			transaction.setResponsePatternSet(true);
    			transaction.setResponsePattern(v);
    		} else if("timeout".equals(n)) {
    			transaction.setTimeout(Integer.parseInt(v));
    		} else if("generateResponseWithScore".equals(n)) {
    			transaction.setGenerateResponseWithScore(parseBoolean(v));
    		}
    	}

    	if(!parser.isEmptyElementTag()){
	    	int e;
	    	do {
	    		parser.nextTag();
	    		e = parser.getEventType();
	    		
	    		if(e == XmlPullParser.START_TAG) {
		    		String name = parser.getName();
	    			// Here validation also sets the validated flag and the internal validation
	    			// setting, and its URL fills the existing detail request.
	    			if("SecureChannelValidation".equals(name)) {
		    			parseSecureChannelValidationBody(parser, transaction);
		    		} else if ("View".equals(name)) {
		    			parseView(parser, transaction);
		    		}
	    		}
	    	}
	    	while(!(e==XmlPullParser.END_TAG && "SecureChannelAction".equals(parser.getName())));
    	}
    	
    	// Appended after the children are read, keeping document order in the applications list.
    	parent.getApplications().add(transaction);
    }

    /**
     * Each URL child replaces the accept request with a fresh one, so the last URL wins.
     */
    private static void parseSecureChannelDetails(XmlPullParser parser, SecureTransaction transaction) throws IOException, XmlPullParserException {
    	if(!parser.isEmptyElementTag()){
	    	int e;
	    	do {
	    		parser.nextTag();
	    		e = parser.getEventType();
	    		
	    		if(e == XmlPullParser.START_TAG) {
		    		String name = parser.getName();    			
		
		    		if("URL".equals(name)) {
		    			// A new HttpRequest is created before parseUrl fills it, so no value from
		    			// an earlier URL survives.
		    			transaction.setAcceptAction(new HttpRequest());
		    			parseUrl(parser, transaction.getAcceptAction());
		    		}
	    		}
	    	}
	    	while(!(e==XmlPullParser.END_TAG && "SecureChannelDetails".equals(parser.getName())));
    	}
	}

    /**
     * Each URL child replaces the deny request with a fresh one, so the last URL wins.
     */
    private static void parseSecureChannelRejection(XmlPullParser parser, SecureTransaction transaction) throws IOException, XmlPullParserException {
    	if(!parser.isEmptyElementTag()){
	    	int e;
	    	do {
	    		parser.nextTag();
	    		e = parser.getEventType();
	    		
	    		if(e == XmlPullParser.START_TAG) {
	    			String name = parser.getName();    			
		
		    		if("URL".equals(name)) {
		    			transaction.setDenyAction(new HttpRequest());
		    			parseUrl(parser, transaction.getDenyAction());
		    		}
	    		}
	    	}
	    	while(!(e==XmlPullParser.END_TAG && "SecureChannelRejection".equals(parser.getName())));
    	}
	}

    /**
     * Each URL child replaces the detail request with a fresh one, so the last URL wins.
     */
    private static void parseSecureChannelValidation(XmlPullParser parser, SecureTransaction transaction) throws IOException, XmlPullParserException {
    	if(!parser.isEmptyElementTag()){
	    	int e;
	    	do {
	    		parser.nextTag();
	    		e = parser.getEventType();
	    		
	    		if(e == XmlPullParser.START_TAG) {
	    			String name = parser.getName();    			
		    		
		    		if("URL".equals(name)) {
		    			transaction.setDetailAction(new HttpRequest());
		    			parseUrl(parser, transaction.getDetailAction());
		    		}
	    		}
	    	}
	    	while(!(e==XmlPullParser.END_TAG && "SecureChannelValidation".equals(parser.getName())));
    	}
	}

    /**
     * Marks the transaction as validated as soon as the element is present, then reads
     * internalValidation.
     */
    private static void parseSecureChannelValidationBody(XmlPullParser parser, SecureTransaction transaction) throws IOException, XmlPullParserException {
    	transaction.setValidated(true);
    	for(int i=0; i<parser.getAttributeCount(); i++) {
    		String n = parser.getAttributeName(i);
    		String v = parser.getAttributeValue(i);
    		if("internalValidation".equals(n)) {
    			transaction.setInternalValidation(parseBoolean(v));
    		}
    	}

    	if(!parser.isEmptyElementTag()){
	    	int e;
	    	do {
	            parser.nextTag();
	    		e = parser.getEventType();
	    		
	    		if(e == XmlPullParser.START_TAG) {
		    		String name = parser.getName();
		    		if ("URL".equals(name)) {
		    			// Fills the request held by getDetailAction in place; earlier fields stay
		    			// unless this URL overwrites them.
		    			parseUrl(parser, transaction.getDetailAction());
		    		}
	    		}
	    	}
	    	while(!(e==XmlPullParser.END_TAG && "SecureChannelValidation".equals(parser.getName())));
    	}
    }

    /**
     * A plain separator carries only a color and a hex alpha. The parser is not moved, so the
     * enclosing loop passes over its end tag.
     */
    private static void parseSeparator(XmlPullParser parser, ApplicationList parent) {
    	HelpState separator = new HelpState();
    	for(int i=0; i<parser.getAttributeCount(); i++) {
    		String n = parser.getAttributeName(i);
    		String v = parser.getAttributeValue(i);

    		if ("color".equals(n)) {
    			parseColor(v, separator.getColor());
    		} else if ("alpha".equals(n)) {
    			separator.getColor().setAlpha(Integer.parseInt(v, 16));
    		}
    	}
    	
    	// Appended even with no attributes, keeping its default color.
    	parent.getApplications().add(separator);
    }

    /**
     * iconInTopBar becomes true only for the exact text "true"; View and SettingsList children
     * follow.
     */
    private static void parseSettings(XmlPullParser parser, SettingsScreen settings) throws IOException, XmlPullParserException {
    	for(int i=0; i<parser.getAttributeCount(); i++) {
    		String n = parser.getAttributeName(i);
    		String v = parser.getAttributeValue(i);
    		if("iconInTopBar".equals(n)) {
    			settings.setIconInTopBar(parseBoolean(v));
    		}
    	}

    	int e;
    	do {
        	parser.nextTag();
    		e = parser.getEventType();
    		
	    	if(e == XmlPullParser.START_TAG) {
	    		String name = parser.getName();    			
		
	    		if("View".equals(name)) {
	    			parseView(parser, settings);
	    		} else if("SettingsList".equals(name)) {
	    			parseSettingsList(parser, settings);
	    		}
	    	}
    	}
    	while(!(e==XmlPullParser.END_TAG && "Settings".equals(parser.getName())));
	}

    /**
     * Each recognised child appends at least one screen, apart from an ActivateBiometricSensor
     * with no recognised children. The index setters are called before each append, so each index
     * matches its screen's position in this list.
     */
    private static void parseSettingsList(XmlPullParser parser, SettingsScreen parent) throws IOException, XmlPullParserException {
		int e;
    	do {
        	parser.nextTag();
    		e = parser.getEventType();
    		
    		if(e == XmlPullParser.START_TAG){
	    		String name = parser.getName();
	
	    		if("ChangePassword".equals(name)) {
	    			parseChangePassword(parser, parent);
	    		} else if("Reactivation".equals(name)) {
	    			parseReactivation(parser, parent);
	    		} else if("OnlineSynchronization".equals(name)) {
	    			parseOnlineSynchronization(parser, parent);
	    		} else if("OfflineSynchronization".equals(name)) {
	    			parseOfflineSynchronization(parser, parent);
	    		} else if("DigipassInfo".equals(name)) {
	    			parseDigipassInfo(parser, parent);
	    		} else if("ProviderInfo".equals(name)) {
	    			parseProviderInfo(parser, parent);
	    		} else if("RenameInstance".equals(name)) {
	    			parseRenameInstance(parser, parent);
	    		} else if("DeleteInstance".equals(name)) {
	    			parseDeleteInstance(parser, parent);
	    		} else if("LanguageSelection".equals(name)) {
	    			parseLanguageSelection(parser, parent);
	    		} else if("RegenerateDerivationCode".equals(name)) {
	    			parseRegenerateDerivationCode(parser, parent);
	    		} else if("ActivateBiometricSensor".equals(name)) {
	    			parseActivateBiometricSensor(parser, parent);
	    		} else if("AddInstance".equals(name)) {
	    			parseAddInstance(parser, parent);
	    		} else if("TextSeparator".equals(name)) {
	    			// TextSeparator and OfflineHelp entries take a place in the list but set no
	    			// index, yet they still shift the positions of the screens after them.
	    			HelpText sep = new HelpText();
	    			parseTextSeparator(parser, sep);
	    			parent.getScreens().add(sep);
	    		} else if("OfflineHelp".equals(name)) {
	    			HelpDialog help = new HelpDialog();
	    			parseOfflineHelp(parser, help);
	    			parent.getScreens().add(help);
	    		}
	    	}
    	}
    	while(!(e==XmlPullParser.END_TAG && "SettingsList".equals(parser.getName())));
	}

    /**
     * The ActivationData child is parsed into the object returned by getActivationData.
     */
    private static void parseStandardActivation(XmlPullParser parser, ActivationFlow flow) throws IOException, XmlPullParserException {
    	// The entry's id comes from the attribute; the children then fill its menu item, data,
    	// extra data and post-activation parts.
    	StandardActivationEntry auth = new StandardActivationEntry();
    	for(int i=0; i<parser.getAttributeCount(); i++) {
    		String n = parser.getAttributeName(i);
    		String v = parser.getAttributeValue(i);
    		if("id".equals(n)) {
    			auth.setId(v);
    		}
    	}

    	if(!parser.isEmptyElementTag()){
	    	int e;
	    	do {
	    		parser.nextTag();
	    		e = parser.getEventType();
	    		
	    		if(e == XmlPullParser.START_TAG) {
		    		String name = parser.getName();
		    		if("MenuItem".equals(name)) {
		    			parseMenuItemContent(parser, auth.getHint());
		    		} else if("ActivationData".equals(name)) {
		    			auth.getActivationData().setParent(flow);
		    			parseActivationData(parser, auth.getActivationData());
		    		} else if("ExtraActivationData".equals(name)) {
		    			auth.getExtraActivationData().setParent(flow);
		    			parseExtraActivationData(parser, auth.getExtraActivationData());
		    		} else if("PostActivation".equals(name)) {
		    			auth.getPostActivation().setParent(flow);
		    			// Post-activation is turned on by the element's presence, as in the
		    			// multi-device case.
		    			auth.setPostActivationEnabled(true);
		    			parsePostActivation(parser, auth.getPostActivation());
		    		}
	    		}
	    	}
	    	while(!(e==XmlPullParser.END_TAG && "StandardActivation".equals(parser.getName())));
    	}
    	
    	// Appended even when self-closing, in which case only the id is set.
    	flow.getItems().add(auth);
    }

    /**
     * Stores the serverTime attribute, unchanged, as the key name for the time response.
     */
    private static void parseSynchronizeTimeResponse(XmlPullParser parser, ServerTime serverTime) {
    	for(int i=0; i<parser.getAttributeCount(); i++) {
    		String n = parser.getAttributeName(i);
    		String v = parser.getAttributeValue(i);
    		if("serverTime".equals(n)) {
    			serverTime.setServerTimeKey(v);
    		}
    	}
    }

    /**
     * Every child start tag becomes a Label, whatever its name and at any depth, appended in
     * document order.
     */
    private static void parseTexts(XmlPullParser parser, ElementList elements) throws IOException, XmlPullParserException {
		int e;
    	do {
    		parser.nextTag();
    		e = parser.getEventType();
    		
    		if(e == XmlPullParser.START_TAG) {
	    		// Starts with empty text, which is kept when the child has no value attribute.
	    		Label element = new Label("");
	    		parseTextElement(parser, element);
	    		elements.addElement(element);
    		}
    	}
    	while(!(e==XmlPullParser.END_TAG && "Texts".equals(parser.getName())));
		
	}

    /**
     * Reads named text styles into textStyles, then assigns the four layout styles that the
     * attributes name.
     */
    private static void parseTextLayouts(XmlPullParser parser, NotificationStyle textLayouts) throws IOException, XmlPullParserException {    	
    	// The four class names are held until the children are read, because the styles they name
    	// are defined by those children.
    	String titleClass = null;
    	String editTextHintClass = null;
    	String buttonClass = null;
    	String iOSNavigationButtonClass = null;
    	
    	for(int i=0; i<parser.getAttributeCount(); i++) {
    		String n = parser.getAttributeName(i);
    		String v = parser.getAttributeValue(i);
    		if("titleClass".equals(n)) {
    			titleClass = v;
    		} else if("editTextHintClass".equals(n)) {
    			editTextHintClass = v;
    		} else if("buttonClass".equals(n)) {
    			buttonClass = v;
    		} else if("iOSNavigationButtonClass".equals(n)) {
    			iOSNavigationButtonClass = v;
    		}
    	}
    	
    	int e;
    	do {
    		parser.nextTag();
    		e = parser.getEventType();
    		
    		if(e == XmlPullParser.START_TAG) {        			
    			// Each child yields one new TextStyle. Attributes that are absent keep the
    			// TextStyle's defaults.
    			TextStyle textStyle = new TextStyle();
	    		String className = null;
	
	    		for(int i=0; i<parser.getAttributeCount(); i++) {
	    			String n = parser.getAttributeName(i);
	    			String v = parser.getAttributeValue(i);
	    			if("class".equals(n)) {
	    				className = v;
	    			} else if("font".equals(n)) {
	    				textStyle.setFontName(v);
	    			} else if("size".equals(n)) {
	    				textStyle.setFontSize(Integer.parseInt(v));
	    			} else if("bold".equals(n)) {
	    				textStyle.setBold(parseBoolean(v));
	    			} else if("italic".equals(n)) {
	    				textStyle.setItalic(parseBoolean(v));
	    			} else if("underline".equals(n)) {
	    				textStyle.setUnderlined(parseBoolean(v));
	    			} else if("align".equals(n)) {
	    				// "left" gives 4 and "right" gives 8; any other value, including "center",
	    				// gives 1.
	    				if("left".equals(v)){   
	    					textStyle.setAlignment(4);
	    				} else if("right".equals(v)) {
	    					textStyle.setAlignment(8);
	    				} else {
	    					textStyle.setAlignment(1);	
	    				}
	    			} else if("color".equals(n)) {
	    				parseColor(v, textStyle.getColor());
	    			}
	    		}
	    		// Hashtable rejects a null key, so a child without a class attribute throws
	    		// NullPointerException and the parse fails.
	    		textStyles.put(className, textStyle);
    		}
    	}
    	while(!(e==XmlPullParser.END_TAG && "TextLayouts".equals(parser.getName())));
    	
    	// The layout gets the very object stored in textStyles, not a copy. A class name with no
    	// matching style gives null.
    	if(titleClass != null) {
    		textLayouts.setTitleStyle(textStyles.get(titleClass));
    	}
    	if(editTextHintClass != null) {
    		textLayouts.setEditTextHintStyle(textStyles.get(editTextHintClass));
    	}
    	if(buttonClass != null) {
    		textLayouts.setButtonStyle(textStyles.get(buttonClass));
    	}
    	if(iOSNavigationButtonClass != null) {
    		textLayouts.setIosNavigationButtonStyle(textStyles.get(iOSNavigationButtonClass));
    	}
	}

	/**
	 * Reads a label's text and its class binding; the parser is not moved.
	 */
	private static void parseTextElement(XmlPullParser parser, Label element) {
		for(int i=0; i<parser.getAttributeCount(); i++) {
    		String n = parser.getAttributeName(i);
    		String v = parser.getAttributeValue(i);
    		if("value".equals(n)) {
    			// The two-character sequence backslash-n is passed as the pattern and a newline as
    			// the replacement, so the XML can write line breaks inside an attribute.
    			element.setText(StringUtils.replaceAll(v, "\\n", "\n"));
    		} else if("class".equals(n)) {
    			registerTextStyleBinding(v, element.getStyle());
    		}
    	}
	}

	/**
	 * Appends style to the list kept for styleName, creating the list on first use, so several
	 * objects can share one class.
	 */
	private static void registerTextStyleBinding(String styleName, TextStyle style) {
		List<TextStyle> bindings;
		
		// containsKey and put reject a null name, so callers pass only attribute values, which are
		// never null.
		if(textStyleBindings.containsKey(styleName)) {
			bindings = textStyleBindings.get(styleName);
		} else {
			bindings = new ArrayList<TextStyle>();
			textStyleBindings.put(styleName, bindings);
		}
		
		bindings.add(style);
	}

	/**
	 * For every defined style, copies its values into each TextStyle bound to that class. Bindings
	 * to a class that was never defined are left at their defaults.
	 */
	private static void applyTextStyleBindings() {
		Enumeration<String> names = textStyles.keys();
		while(names.hasMoreElements()) {
			String styleName = names.nextElement();
			TextStyle masterStyle = textStyles.get(styleName);
			List<TextStyle> bindings = textStyleBindings.get(styleName);
        	// A style that nothing refers to has no list and is skipped.
        	if(bindings != null) {
	        	for(int i=0; i<bindings.size(); i++) {
	        		TextStyle style = bindings.get(i);
	        		style.copyFrom(masterStyle);
	        	}
        	}
		}
	}

	/**
	 * The separator's text comes from its first child element, whatever its name. readNextTagName
	 * moves onto that child before its attributes are read.
	 */
	private static void parseTextSeparator(XmlPullParser parser, HelpText sep) throws IOException, XmlPullParserException {
		readNextTagName(parser);
    	parseTextElement(parser, sep.getText());
	}

    /**
     * Adds a signing action to the application list and records its position as the transaction
     * data signing index.
     */
    private static void parseTransactionDataSigningAction(XmlPullParser parser, ApplicationList parent) throws IOException, XmlPullParserException {
    	TransactionDataSigning transaction = new TransactionDataSigning();
    	transaction.setParent(parent);
    	
    	parseTransactionDataSigningBody(parser, transaction);
    	
    	// Index-then-append, so the index is this action's position; a later signing action moves
    	// it.
    	parent.setTransactionDataSigningIndex(parent.getApplications().size());
    	parent.getApplications().add(transaction);
    }

    /**
     * Shared by the application list and notifications. It reads the ids, crypto indices and flags
     * from attributes, and the list, validation, rejection and View from the children.
     */
    private static void parseTransactionDataSigningBody(XmlPullParser parser, TransactionDataSigning transaction) throws IOException, XmlPullParserException {
    	for(int i=0; i<parser.getAttributeCount(); i++) {
    		String n = parser.getAttributeName(i);
    		String v = parser.getAttributeValue(i);
    		if ("id".equals(n)) {
    			transaction.setId(v);
    		} else if("authenticationCryptoAppIndex".equals(n)) {
    			transaction.setAuthenticationCryptoAppIndex(Integer.parseInt(v));
    		} else if("signatureCryptoAppIndex".equals(n)) {
    			transaction.setSignatureCryptoAppIndex(Integer.parseInt(v));
    		} else if("displayPopup".equals(n)) {
    			transaction.setDisplayPopup(parseBoolean(v));
    		} else if("generateResponseWithScoreForAuthentication".equals(n)) {
    			transaction.setGenerateResponseWithScoreForAuthentication(parseBoolean(v));
    		} else if("generateResponseWithScoreForSignature".equals(n)) {
    			transaction.setGenerateResponseWithScoreForSignature(parseBoolean(v));
    		} else if("secureChannelTransaction".equals(n)) {
    			transaction.setSecureChannelTransaction(parseBoolean(v));
    		} else if("name".equals(n)) {
    			transaction.setTemplate(v);
    		}
    	}

    	if(!parser.isEmptyElementTag()){
	    	int e;
	    	do {
	    		parser.nextTag();
	    		e = parser.getEventType();
	    		
	    		if(e == XmlPullParser.START_TAG) {
		    		String name = parser.getName();
		
		    		if("TransactionList".equals(name)) {
		    			parseTransactionList(parser, transaction);
		    		} else if("TransactionValidation".equals(name)) {
		    			parseTransactionValidation(parser, transaction);
		    		} else if("TransactionRejection".equals(name)) {
		    			parseTransactionRejection(parser, transaction);
		    		} else if("View".equals(name)) {
		    			parseView(parser, transaction);
		    		}
	    		}
	    	}
	    	while(!(e==XmlPullParser.END_TAG && "TransactionDataSigningAction".equals(parser.getName())));
    	}
    }

    /**
     * readNextTagName moves onto the first child, which is read as the URL of the pending request.
     */
    private static void parseTransactionList(XmlPullParser parser, TransactionDataSigning transaction) throws IOException, XmlPullParserException {
		readNextTagName(parser); // URL
    	parseUrl(parser, transaction.getPendingAction());
	}

    /**
     * Expects a URL as the very first child. Rejection is turned on whenever the element is
     * present.
     */
    private static void parseTransactionRejection(XmlPullParser parser, TransactionDataSigning transaction) throws IOException, XmlPullParserException {
		parser.nextTag(); //URL
    	// Set before the URL is read, so even a URL without attributes keeps the transaction
    	// rejectable.
    	transaction.setRejectable(true);
    	parseUrl(parser, transaction.getRejectionAction());
	}

    /**
     * The first child, whatever its name, is read as output data, including its own URL child.
     */
    private static void parseTransactionValidation(XmlPullParser parser, TransactionDataSigning transaction) throws IOException, XmlPullParserException {
		readNextTagName(parser);
    	parseOutputData(parser, transaction.getOptions());
	}

    /**
     * Reads the user threshold, then the password and biometry weights from the children.
     */
    private static void parseUserCategory(XmlPullParser parser, StyleParams userCategory) throws IOException, XmlPullParserException {
    	for(int i=0; i<parser.getAttributeCount(); i++) {
    		String n = parser.getAttributeName(i);
    		String v = parser.getAttributeValue(i);
    		if("threshold".equals(n)) {
    			userCategory.setUserThreshold(Double.parseDouble(v));
    		}
    	}
    	
    	int e;
    	do {
    		parser.nextTag();
    		e = parser.getEventType();
    		
	    	if(e == XmlPullParser.START_TAG) {
	    		String name = parser.getName();    			
	
	    		if("PasswordProtected".equals(name)) {
	    			parsePasswordProtected(parser, userCategory);
	    		} else if("BiometryProtected".equals(name)) {
	    			parseBiometryProtected(parser, userCategory);
	    		}
	    	}
    	}
    	while(!(e==XmlPullParser.END_TAG && "UserCategory".equals(parser.getName())));
	}

	/**
	 * "title" always overwrites the form name. "background" goes through setBackgroundIfUnset, which
	 * by its name keeps an earlier value. Parsing stops at the first end tag named View, so a View
	 * must not contain another View.
	 */
	private static void parseView(XmlPullParser parser, Form form) throws IOException, XmlPullParserException {
    	// Attributes come first because the children loop below moves the parser off this start
    	// tag.
    	for(int i=0; i<parser.getAttributeCount(); i++) {
    		String n = parser.getAttributeName(i);
    		String v = parser.getAttributeValue(i);
    		if ("title".equals(n)) {
    			form.setName(v);
    		} else if ("background".equals(n)) {
    			form.setBackgroundIfUnset(v);
    		}
    	}

    	if(!parser.isEmptyElementTag()){
	    	int e;
	    	do {
	    		parser.nextTag();
	    		e = parser.getEventType();
	    		
	    		if(e == XmlPullParser.START_TAG) {
		    		String name = parser.getName();
		
		    		// A MenuItem directly under a View sets the form's hint through code 5. It is
		    		// tested before the empty check because it reads only attributes.
		    		if("MenuItem".equals(name)) {
		    			parseMenuItem(parser, form, 5);
		    		} else if(!parser.isEmptyElementTag()) {
			    		if("Buttons".equals(name)) {
			    			parseMenuItemGroup(parser, form, 0);
			    		} else if("Dynamics".equals(name)) {
			    			parseMenuItemGroup(parser, form, 1);
			    		} else if("Errors".equals(name)) {
			    			parseMenuItemGroup(parser, form, 2);
			    		} else if("Fields".equals(name)) {
			    			parseMenuItemGroup(parser, form, 3);
			    		} else if("Labels".equals(name)) {
			    			parseMenuItemGroup(parser, form, 4);
			    		} else if("Texts".equals(name)) {
			    			parseTexts(parser, form.getElements());
			    		}
		    		}
	            }
	    	}
	    	while(!(e==XmlPullParser.END_TAG && "View".equals(parser.getName())));
    	}
	}

	/**
	 * The first child is read as a View, whatever its name. Afterwards the parser rests on that
	 * child's end tag, and the enclosing loop passes over the parent's end tag.
	 */
	private static void parseViewIfPresent(XmlPullParser parser, Form form) throws IOException, XmlPullParserException {
		if(!parser.isEmptyElementTag() && isNextTagDifferent(parser)) {
			parseView(parser, form);
		}
	}

	/**
	 * Reads one menu item's attributes and adds it to the form according to its group code. The
	 * value and name attributes turn the backslash-n sequence into a newline.
	 */
	private static void parseMenuItem(XmlPullParser parser, Form form, int menuItemParent) {
		String id = null;
		String value = null;
		String title = null;
		String hint = null;
		String className= null;
		String icon = null;
		
		for(int i=0; i<parser.getAttributeCount(); i++) {
			String n = parser.getAttributeName(i);
			String v = parser.getAttributeValue(i);
    		if("id".equals(n)) {
    			id = v;
    		} else if("value".equals(n)) {
    			value = StringUtils.replaceAll(v, "\\n", "\n");
    		} else if("name".equals(n)) {
    			title = StringUtils.replaceAll(v, "\\n", "\n");
    		} else if("comment".equals(n)) {
    			hint = v;
    		} else if("icon".equals(n)) {
    			icon = v;
    		} else if("class".equals(n)) {
    			className = v;
    		}
    	}
		
		// Buttons get id and value, Dynamics only id, Errors id and value, Fields id, name and
		// comment, and Labels id and value.
		switch(menuItemParent) {
		case 0:
			form.addButton(id, value);
			break;
		case 1:
			form.addDynamic(id);
			break;
		case 2:
			form.addError(id, value);
			break;
		case 3:
			form.addField(id, title, hint);
			break;
		case 4:
			form.addLabel(id, value);
			break;
		case 5:
			// The hint text changes only when a value is given.
			if(value != null){
				form.getHint().setText(value);
			}
			// The icon is always written, so a MenuItem without an icon sets it to null.
			form.getHint().setIcon(icon);
			break;
		}
		
		// The class attribute is ignored for buttons and errors. For dynamics, fields and labels,
		// the element just added is looked up again by id to bind its style.
		if(className != null) {
			switch(menuItemParent) {
			case 0:
				break;
			case 1:
				registerTextStyleBinding(className, form.getDynamic(id).getStyle());
				break;
			case 2:
				break;
			case 3:
				registerTextStyleBinding(className, form.getField(id).getStyle());
				break;
			case 4:
				registerTextStyleBinding(className, form.getLabel(id).getStyle());
				break;
			case 5:
				registerTextStyleBinding(className, form.getHint().getStyle());
				break;
			}
		}
	}

	/**
	 * Sets a hint's text, icon and class binding. Unlike parseMenuItem, the text is kept exactly
	 * as written, with no newline conversion.
	 */
	private static void parseMenuItemContent(XmlPullParser parser, Hint menuItem) {
		String className = null;
		
		for(int i=0; i<parser.getAttributeCount(); i++) {
			String n = parser.getAttributeName(i);
			String v = parser.getAttributeValue(i);
    		if("value".equals(n)) {
    			menuItem.setText(v);
    		} else if("icon".equals(n)) {
    			menuItem.setIcon(v);
    		} else if("class".equals(n)) {
    			className = v;
    		}
    	}
		
		if(className != null) {
			registerTextStyleBinding(className, menuItem.getStyle());
		}
	}

	/**
	 * Picks the closing tag name from the group code. parseView passes only 0 to 4, so endTag is
	 * always set in the loop test.
	 */
	private static void parseMenuItemGroup(XmlPullParser parser, Form form, int menuItemParent) throws IOException, XmlPullParserException {
		String endTag = null;
		switch(menuItemParent) {
		case 0:
			endTag = "Buttons";
			break;
		case 1:
			endTag = "Dynamics";
			break;
		case 2:
			endTag = "Errors";
			break;
		case 3:
			endTag = "Fields";
			break;
		case 4:
			endTag = "Labels";
			break;
		case 5:
			break;
		}
		
		int e;
		do {
			// Every child start tag is read as a menu item of this group, whatever its name.
			parser.nextTag();
    		e = parser.getEventType();
    		
    		if(e == XmlPullParser.START_TAG) {
    			parseMenuItem(parser, form, menuItemParent);
    		}
		}
		while(!(e==XmlPullParser.END_TAG && endTag.equals(parser.getName())));
	}

	/**
	 * Stores the notification image name from the image attribute; nothing else is read.
	 */
	private static void parseNotificationImage(XmlPullParser parser, NotificationStyle layoutSettings) {
		for(int i=0; i<parser.getAttributeCount(); i++) {
    		String n = parser.getAttributeName(i);
    		String v = parser.getAttributeValue(i);
    		if("image".equals(n)) {
    			layoutSettings.setNotificationImage(v);
    		}
    	}
	}

	/**
	 * Reads the online activation options from attributes, then the request from any URL child.
	 */
	private static void parseOnlineActivationData(XmlPullParser parser, ButtonOptions onlineActivationData) throws IOException, XmlPullParserException {
		for(int i=0; i<parser.getAttributeCount(); i++) {
    		String n = parser.getAttributeName(i);
    		String v = parser.getAttributeValue(i);
    		if("advanced".equals(n)) {
    			onlineActivationData.setAdvanced(parseBoolean(v));
    		} else if("useRegistrationIdentifier".equals(n)) {
    			onlineActivationData.setUseRegistrationIdentifier(parseBoolean(v));
    		} else if("useAuthorizationCode".equals(n)) {
    			onlineActivationData.setUseAuthorizationCode(parseBoolean(v));
    		} else if("checksumOnAuthorizationCode".equals(n)) {
    			onlineActivationData.setChecksumOnAuthorizationCode(parseBoolean(v));
    		} else if("inputType".equals(n)) {
    			onlineActivationData.setInputType(parseInputType(v));
    		} else if("imageFormat".equals(n)) {
    			onlineActivationData.setImageFormat(parseImageFormat(v));
    		}
    	}

		if(!parser.isEmptyElementTag()){
	    	int e;
	    	do {
	    		parser.nextTag();
	    		e = parser.getEventType();
	    		
	    		if(e == XmlPullParser.START_TAG) {
		    		String name = parser.getName();
		    		// Every URL child fills the same request, so a later URL overwrites what an
		    		// earlier one set.
		    		if("URL".equals(name)) {
		    			parseUrl(parser, onlineActivationData.getRequest());
		    		}
	    		}
	    	}
	    	while(!(e==XmlPullParser.END_TAG && "OnlineActivationData".equals(parser.getName())));
		}
	}

	/**
	 * Only URL children are used, each filling the same request.
	 */
	private static void parseOnlineInstanceActivation(XmlPullParser parser, TextHolder deviceCode) throws IOException, XmlPullParserException {
		if(!parser.isEmptyElementTag()){
	    	int e;
	    	do {
	    		parser.nextTag();
	    		e = parser.getEventType();
	    		
	    		if(e == XmlPullParser.START_TAG) {
		    		String name = parser.getName();    			
		
		    		if("URL".equals(name)) {
		    			parseUrl(parser, deviceCode.getRequest());
		    		}
	    		}
	    	}
	    	while(!(e==XmlPullParser.END_TAG && "OnlineInstanceActivation".equals(parser.getName())));
		}
	}

	/**
	 * Each attribute is passed to the setter paired with it below. inputType and imageFormat go
	 * through the shared code tables first.
	 */
	private static void parseOnlineLicenseActivation(XmlPullParser parser, ScreenOptions onlineLicenseActivationSettings) throws IOException, XmlPullParserException {
		for(int i=0; i<parser.getAttributeCount(); i++) {
    		String n = parser.getAttributeName(i);
    		String v = parser.getAttributeValue(i);
    		if("useRegistrationIdentifier".equals(n)) {
    			onlineLicenseActivationSettings.setClosable(parseBoolean(v));
    		} else if("useAuthorizationCode".equals(n)) {
    			onlineLicenseActivationSettings.setScrollable(parseBoolean(v));
    		} else if("checksumOnAuthorizationCode".equals(n)) {
    			onlineLicenseActivationSettings.setAnimated(parseBoolean(v));
    		} else if("inputType".equals(n)) {
    			onlineLicenseActivationSettings.setPageIndex(parseInputType(v));
    		} else if("imageFormat".equals(n)) {
    			onlineLicenseActivationSettings.setPageCount(parseImageFormat(v));
    		}
    	}

		if(!parser.isEmptyElementTag()){
	    	int e;
	    	do {
	    		parser.nextTag();
	    		e = parser.getEventType();
	    		
	    		// 2 and 3 are XmlPullParser.START_TAG and END_TAG.
	    		if(e == 2) {
		    		String name = parser.getName();    			
		
		    		if("URL".equals(name)) {
		    			parseUrl(parser, onlineLicenseActivationSettings.getTitleText());
		    		}
	    		}
	    	}
	    	while(!(e==3 && "OnlineLicenseActivation".equals(parser.getName())));
		}
	}

	/**
	 * The two flags become true only for the exact text "true"; a URL child fills the request.
	 */
	private static void parseOnlinePostActivation(XmlPullParser parser, ConfirmOptions onlinePostActivationSettings) throws IOException, XmlPullParserException {
		for(int i=0; i<parser.getAttributeCount(); i++) {
    		String n = parser.getAttributeName(i);
    		String v = parser.getAttributeValue(i);
    		if("destroyOnFailure".equals(n)) {
    			onlinePostActivationSettings.setDestroyOnFailure(parseBoolean(v));
    		} else if("displayMessageOnSuccess".equals(n)) {
    			onlinePostActivationSettings.setDisplayMessageOnSuccess(parseBoolean(v));
    		}
    	}

		if(!parser.isEmptyElementTag()){
	    	int e;
	    	do {
	    		parser.nextTag();
	    		e = parser.getEventType();
	    		
	    		if(e == XmlPullParser.START_TAG) {
		    		String name = parser.getName();    			
		
		    		if("URL".equals(name)) {
		    			parseUrl(parser, onlinePostActivationSettings.getRequest());
		    		}
	    		}
	    	}
	    	while(!(e==XmlPullParser.END_TAG && "OnlinePostActivation".equals(parser.getName())));
		}
	}

	/**
	 * The two password attributes go to setLicensed and setDismissible; the online, offline and
	 * View children follow.
	 */
	private static void parseLicenseActivation(XmlPullParser parser, LicenseActivation licenseActivation) throws IOException, XmlPullParserException {
		for(int i=0; i<parser.getAttributeCount(); i++) {
    		String n = parser.getAttributeName(i);
    		String v = parser.getAttributeValue(i);
    		if("useActivationPassword".equals(n)) {
    			licenseActivation.setLicensed(parseBoolean(v));
    		} else if("checksumOnActivationPassword".equals(n)) {
    			licenseActivation.setDismissible(parseBoolean(v));
    		}
    	}
		
		if(!parser.isEmptyElementTag()) {
			int e;
			do {
				parser.nextTag();
				e = parser.getEventType();
				
				if(e == 2) {
					String name = parser.getName();
					
					if("OnlineLicenseActivation".equals(name)) {
						// Online sets the finished flag to true and offline to false, so when both
						// appear the later one decides.
						licenseActivation.setFinished(true);
						parseOnlineLicenseActivation(parser, licenseActivation.getDeviceOptions());
					} else if ("OfflineLicenseActivation".equals(name)) {
						licenseActivation.setFinished(false);
						parseOfflineLicenseActivation(parser, licenseActivation.getAttemptLimit());
					} else if("View".equals(name)) {
		    			parseView(parser, licenseActivation);
		    		}
				}
			}
			while(!(e == 3 && "LicenseActivation".equals(parser.getName())));
		}
	}

	/**
	 * Builds an online help item from its menu item and its URL, then appends it to the flow.
	 */
	private static void parseOnlineHelp(XmlPullParser parser, ActivationFlow flow) throws IOException, XmlPullParserException {
		OnlineHelp onlineHelp = new OnlineHelp();

		if(!parser.isEmptyElementTag()) {
			int e;
			do {
				parser.nextTag();
				e = parser.getEventType();
				
				if(e == XmlPullParser.START_TAG) {
					String name = parser.getName();
					if("MenuItem".equals(name)) {
						parseMenuItemContent(parser, onlineHelp.getHint());
					} else if ("URL".equals(name)) {
						parseUrl(parser, onlineHelp.getHelpContent());
					}
				}
			}
			while(!(e == XmlPullParser.END_TAG && "OnlineHelp".equals(parser.getName())));
		}
		
		// Appended even when self-closing, in which case the hint and content keep their defaults.
		flow.getItems().add(onlineHelp);
	}

	/**
	 * Reads the menu item of the reactivation entry from its first child, then records its index
	 * and appends it.
	 */
	private static void parseReactivation(XmlPullParser parser, SettingsScreen parent) throws IOException, XmlPullParserException {
    	ReactivationHolder reactivation = new ReactivationHolder();
    	// The first child is read as menu item content, whatever its name; with no child the
    	// holder keeps its defaults.
    	if(!parser.isEmptyElementTag() && isNextTagDifferent(parser)) {
			parseMenuItemContent(parser, reactivation.getReactivation());
    	}

    	parent.setReactivationIndex(parent.getScreens().size());
    	parent.getScreens().add(reactivation);
    }

    /**
     * Must be called on a start tag. It moves one tag and compares names: for an element
     * containing a URL child it returns true with the parser on that URL, and for an element with
     * nothing inside it returns false with the parser on its own end tag. A first child with the
     * same name as its parent also gives false.
     */
    private static boolean isNextTagDifferent(XmlPullParser parser) throws IOException, XmlPullParserException {
		String name = parser.getName();
		parser.nextTag();
		// After this call the parser has moved, so callers read the parent's attributes before
		// calling it.
		return !name.equals(parser.getName());
	}

    /**
     * The content type is kept in the request's contentType: 2 means a JSON body, 0 a plain text
     * body. Any other contentType value leaves the field as it was. Every child start tag adds one
     * key/value pair, whatever its tag name. For pairs a=1 and b=2, text gives "a=1&b=2" and json
     * gives {"a":"1","b":"2"}. Keys and values are appended as they stand, and a missing key or
     * value is appended as "null".
     */
    private static void parseUrl(XmlPullParser parser, HttpRequest result) throws IOException, XmlPullParserException {
		// Content type 2 is a JSON body, 0 a plain text body
		for(int i=0; i<parser.getAttributeCount(); i++) {
    		String n = parser.getAttributeName(i);
    		String v = parser.getAttributeValue(i);
    		// method and value are stored as given. An absent attribute leaves the request's
    		// earlier setting, so a reused request keeps its old URL or method.
    		if("method".equals(n)) {
    			result.setMethod(v);
    		} else if("value".equals(n)) {
    			result.setUrl(v);
    		} else if("contentType".equals(n)) {
    			// Attribute values are never null here. Text other than "json" or "text" leaves
    			// the content type as it was.
    			if(v.equals("json")) {
        			result.setContentType(2);
        		} else if(v.equals("text")) {
        			result.setContentType(0);
        		}
    		}
    	}
		
		if(!parser.isEmptyElementTag()){
			// The body depends on the content type set just above, or on the one the request
			// already held.
			StringBuffer body = new StringBuffer();
			if(result.getContentType() == 2) {
				body.append('{');
			}
			
			int e;
			do {
				parser.nextTag();
				e = parser.getEventType();
				
				if(e == XmlPullParser.START_TAG) {
					// The length test keeps a separator off the first pair: for JSON the opening
					// brace makes the length 1, so the first pair gets no comma. For text the body
					// is empty, so the first pair gets no '&'. Pairs a=1 then b=2 give "a=1&b=2".
					if(body.length() > 1) {
						if(result.getContentType() == 2) {
							body.append(',');
						} else {
							body.append('&');
						}
					}
					String key = null;
					String value = null;
					for(int i=0; i<parser.getAttributeCount(); i++) {
						String n = parser.getAttributeName(i);
						String v = parser.getAttributeValue(i);
						if("key".equals(n)) {
							key = v;
						} else if("value".equals(n)) {
							value = v;
						}
					}
					// Keys and values go in as they are, so a quote inside a JSON value is not
					// escaped.
					if(result.getContentType() == 2) {
						body.append("\"" + key + "\"");
						body.append(':');
						body.append("\"" + value + "\"");
					} else {
						body.append(key);
						body.append('=');
						body.append(value);
					}
				}
			}
			while(!(e==XmlPullParser.END_TAG && "URL".equals(parser.getName())));
			
			// The closing brace is added even with no pairs, giving "{}".
			if(result.getContentType() == 2) {
				body.append('}');
			}
			
			// Set even when there are no pairs, giving an empty string for text. A self-closing
			// URL never reaches this point, so its body stays untouched.
			result.setBody(body.toString());
		}
	}

    /**
     * "qrCode" gives 0 and "crontoCode" gives 1. Any other value, including a missing one, gives
     * 2.
     */
    private static int parseImageFormat(String v) {
    	if("qrCode".equals(v)) {
			return 0;
		} else if("crontoCode".equals(v)) {
			return 1;
		} else {
			return 2;
		}
	}
}
