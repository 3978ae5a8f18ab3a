/*
 * Turns XML text from server responses and from scanned QR codes into Hashtables keyed by fixed
 * upper-case names. parseResponse looks at the root element and picks a parser. A DP4Mobile root
 * is read from attributes by parseDp4MobileResponse. A registration or activation root is read
 * from child element text by parseStatusFields. parseQrCode first decodes the data if asked, then
 * reads a QRCode XML document, or keeps non-XML content whole as DTF1. Both public methods pass a
 * ControllerException through unchanged, wrap any other failure in one, and close their stream in
 * a finally block.
 */
package com.cyvevex.dp4mobile.common.managers;

import com.cyvevex.digipass.sdk.utils.utilities.CryptoUtil;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.models.config.form.Form;
import com.cyvevex.dp4mobile.common.models.richtext.RichText;
import com.cyvevex.dp4mobile.common.models.richtext.TextRun;
import com.cyvevex.dp4mobile.common.utils.StringUtils;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlResponseParser {
   /**
    * Returns the fields read from the response. Any root other than DP4Mobile, registration or
    * activation fails with CouldNotParseHTTPResponse.
    */
   public static Hashtable<String, Object> parseResponse(String response) throws ControllerException {
      ByteArrayInputStream stream = null;

      Hashtable<String, Object> fields;
      try {
         XmlPullParser parser = Xml.newPullParser();
         stream = new ByteArrayInputStream(response.getBytes());
         parser.setInput(stream, "UTF-8");
         // Moves to the root start tag, skipping the XML declaration and any whitespace, so that
         // getName() returns the root element's name.
         parser.nextTag();
         String rootName = parser.getName();
         if (rootName.equals("DP4Mobile")) {
            return parseDp4MobileResponse(parser);
         } else if (!rootName.equals("registration") && !rootName.equals("activation")) {
            throw new ControllerException("CouldNotParseHTTPResponse", AppContext.getInstance().getConfiguration().getError("CouldNotParseHTTPResponse").getText());
         } else {
            fields = parseStatusFields(parser);
         }
      } catch (ControllerException e) {
         throw e;
      } catch (Exception e) {
         // Parser errors, I/O errors and runtime failures such as a null response all become
         // CouldNotParseHTTPResponse, with the original exception attached as the cause.
         throw new ControllerException("CouldNotParseHTTPResponse", AppContext.getInstance().getConfiguration().getError("CouldNotParseHTTPResponse").getText(), e);
      } finally {
         if (stream != null) {
            try {
               // A failure to close the stream is ignored, so it cannot hide the result or the
               // exception already on its way out.
               stream.close();
            } catch (IOException e) {
            }
         }

      }

      return fields;
   }

   /**
    * Returns the QR fields, or a map holding only DTF1 for non-XML content. A null input, a wrong
    * root, non-XML content when requireXml is set, or any parse failure all raise ImageInvalid
    * from the form.
    */
   public static Hashtable<String, String> parseQrCode(String data, int encoding, Form form, boolean requireXml) throws ControllerException {
      Hashtable<String, String> fields = new Hashtable<>();
      InputStream stream = null;

      try {
         if (data == null) {
            throw new ControllerException("ImageInvalid", form.getError("ImageInvalid").getText());
         }

         String content;
         // Only an encoding of 1 runs the data through CryptoUtil.decode. Any other value uses the
         // data unchanged.
         if (encoding == 1) {
            content = new String(CryptoUtil.decode(data));
         } else {
            content = data;
         }

         // Content is treated as XML only if its very first character is '<'. Leading whitespace
         // therefore sends it down the raw-content path.
         if (content.startsWith("<")) {
            stream = new ByteArrayInputStream(content.getBytes());
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(stream, "UTF-8");
            parser.nextTag();
            if (parser.getName().equals("QRCode")) {
               String tagName = "";

               // Each nextText() reads a leaf element's text and leaves the parser on that
               // element's end tag, so the next nextTag() lands on the following sibling or on the
               // QRCode end tag that stops the loop. Unknown leaf elements are read and dropped.
               // An element holding child elements makes nextText() throw, which ends in
               // ImageInvalid.
               while(!tagName.equals("QRCode")) {
                  parser.nextTag();
                  tagName = parser.getName();
                  if (parser.getEventType() == XmlPullParser.START_TAG) {
                     // Values are trimmed here. The status fields read by parseStatusFields are
                     // not trimmed.
                     String text = parser.nextText().trim();
                     if ("SN".equals(tagName)) {
                        fields.put("SN", text);
                     } else if ("AC".equals(tagName)) {
                        fields.put("AC", text);
                     } else if ("ERC".equals(tagName)) {
                        fields.put("ERC", text);
                     } else if ("USERID".equals(tagName)) {
                        fields.put("USERID", text);
                     } else if ("CHALLENGE".equals(tagName)) {
                        fields.put("CHALLENGE", text);
                     } else if ("DTF1".equals(tagName)) {
                        fields.put("DTF1", text);
                     } else if ("DTF2".equals(tagName)) {
                        fields.put("DTF2", text);
                     } else if ("DTF3".equals(tagName)) {
                        fields.put("DTF3", text);
                     } else if ("DTF4".equals(tagName)) {
                        fields.put("DTF4", text);
                     } else if ("DTF5".equals(tagName)) {
                        fields.put("DTF5", text);
                     } else if ("DTF6".equals(tagName)) {
                        fields.put("DTF6", text);
                     } else if ("DTF7".equals(tagName)) {
                        fields.put("DTF7", text);
                     } else if ("DTF8".equals(tagName)) {
                        fields.put("DTF8", text);
                     }
                  }
               }

               return fields;
            }

            throw new ControllerException("ImageInvalid", form.getError("ImageInvalid").getText());
         } else if (requireXml) {
            throw new ControllerException("ImageInvalid", form.getError("ImageInvalid").getText());
         }

         // The whole decoded string becomes DTF1. For example, "12345" gives {DTF1=12345}.
         fields.put("DTF1", content);
         return fields;
      } catch (ControllerException e) {
         throw e;
      } catch (Exception e) {
         throw new ControllerException("ImageInvalid", form.getError("ImageInvalid").getText(), e);
      } finally {
         if (stream != null) {
            try {
               stream.close();
            } catch (IOException e) {
            }
         }

      }
   }

   /**
    * Reads each child element of a registration or activation root until that root's end tag is
    * reached. Known element names are stored under their upper-case keys, for example code as
    * RETCODE, nonces as NONCE and serverpublickey as SERVER_PUBLIC_KEY. Unknown elements are
    * skipped.
    */
   private static Hashtable<String, Object> parseStatusFields(XmlPullParser parser) throws XmlPullParserException, IOException {
      Hashtable<String, Object> fields = new Hashtable<>();
      String tagName = "";

      while(!tagName.equals("registration") && !tagName.equals("activation")) {
         parser.nextTag();
         tagName = parser.getName();
         if (parser.getEventType() == XmlPullParser.START_TAG) {
            String text = parser.nextText();
            if ("code".equals(tagName)) {
               fields.put("RETCODE", text);
            } else if ("message".equals(tagName)) {
               fields.put("MESSAGE", text);
            } else if ("challenge".equals(tagName)) {
               fields.put("CHALLENGE", text);
            } else if ("xfad".equals(tagName)) {
               fields.put("XFAD", text);
            } else if ("xerc".equals(tagName)) {
               fields.put("XERC", text);
            } else if ("servertime".equals(tagName)) {
               fields.put("SERVERTIME", text);
            } else if ("serverpublickey".equals(tagName)) {
               fields.put("SERVER_PUBLIC_KEY", text);
            } else if ("nonces".equals(tagName)) {
               fields.put("NONCE", text);
            } else if ("initial_vector".equals(tagName)) {
               fields.put("INITIAL_VECTOR", text);
            }
         }
      }

      return fields;
   }

   /**
    * Expects the parser to sit on the DP4Mobile start tag. It stores the known root attributes,
    * then reads at most one child element and returns. Any later siblings are never read.
    */
   private static Hashtable<String, Object> parseDp4MobileResponse(XmlPullParser parser) throws ControllerException, XmlPullParserException, IOException {
      Hashtable<String, Object> fields = new Hashtable<>();

      for(int i = 0; i < parser.getAttributeCount(); ++i) {
         String attributeName = parser.getAttributeName(i);
         String attributeValue = parser.getAttributeValue(i);
         if ("retCode".equals(attributeName)) {
            fields.put("RETCODE", attributeValue);
         } else if ("message".equals(attributeName)) {
            fields.put("MESSAGE", attributeValue);
         } else if ("serverTime".equals(attributeName)) {
            fields.put("SERVERTIME", attributeValue);
         } else if ("confirmationCode".equals(attributeName)) {
            fields.put("CONFIRMATIONCODE", attributeValue);
         } else if ("updateApplication".equals(attributeName)) {
            fields.put("UPDATE_APPLICATION", attributeValue);
         }
      }

      parser.nextTag();
      // An empty DP4Mobile element goes straight to its end tag, so only the root attributes are
      // returned.
      if (parser.getEventType() != XmlPullParser.START_TAG) {
         return fields;
      } else {
         String name = parser.getName();
         // Each known child type adds its own attributes. Some keys, such as USERID and CHALLENGE,
         // are shared by more than one child type, so callers see the same key whichever child was
         // present.
         if (name.equals("LicenseActivation")) {
            for(int i = 0; i < parser.getAttributeCount(); ++i) {
               String attributeName = parser.getAttributeName(i);
               String attributeValue = parser.getAttributeValue(i);
               if ("encryptedLicenseActivationMessage".equals(attributeName)) {
                  fields.put("ENCRYPTED_LICENSE_ACTIVATION_MESSAGE", attributeValue);
               } else if ("licenseActivationMessageIV".equals(attributeName)) {
                  fields.put("LICENSE_ACTIVATION_MESSAGE_IV", attributeValue);
               } else if ("encryptedServerPublicKey".equals(attributeName)) {
                  fields.put("ENCRYPTED_SERVER_PUBLIC_KEY", attributeValue);
               } else if ("encryptedNonces".equals(attributeName)) {
                  fields.put("ENCRYPTED_NONCES", attributeValue);
               } else if ("generateSessionKeyIV".equals(attributeName)) {
                  fields.put("GENERATE_SESSION_KEY_IV", attributeValue);
               } else if ("userId".equals(attributeName)) {
                  fields.put("USERID", attributeValue);
               } else if ("domain".equals(attributeName)) {
                  fields.put("DOMAIN", attributeValue);
               }
            }
         } else if (name.equals("InstanceActivation")) {
            for(int i = 0; i < parser.getAttributeCount(); ++i) {
               String attributeName = parser.getAttributeName(i);
               String attributeValue = parser.getAttributeValue(i);
               if ("instanceActivationMessage".equals(attributeName)) {
                  fields.put("INSTANCE_ACTIVATION_MESSAGE", attributeValue);
               } else if ("challenge".equals(attributeName)) {
                  fields.put("CHALLENGE", attributeValue);
               } else if ("userId".equals(attributeName)) {
                  fields.put("USERID", attributeValue);
               }
            }
         } else if (name.equals("Activation")) {
            for(int i = 0; i < parser.getAttributeCount(); ++i) {
               String attributeName = parser.getAttributeName(i);
               String attributeValue = parser.getAttributeValue(i);
               if ("xfad".equals(attributeName)) {
                  fields.put("XFAD", attributeValue);
               } else if ("xerc".equals(attributeName)) {
                  fields.put("XERC", attributeValue);
               } else if ("challenge".equals(attributeName)) {
                  fields.put("CHALLENGE", attributeValue);
               } else if ("userId".equals(attributeName)) {
                  fields.put("USERID", attributeValue);
               } else if ("serverPublicKey".equals(attributeName)) {
                  fields.put("SERVER_PUBLIC_KEY", attributeValue);
               } else if ("nonces".equals(attributeName)) {
                  fields.put("NONCE", attributeValue);
               } else if ("initialVector".equals(attributeName)) {
                  fields.put("INITIAL_VECTOR", attributeValue);
               }
            }
         } else if (name.equals("IVRParameters")) {
            for(int i = 0; i < parser.getAttributeCount(); ++i) {
               String attributeName = parser.getAttributeName(i);
               String attributeValue = parser.getAttributeValue(i);
               if ("postd".equals(attributeName)) {
                  fields.put("IVRPOSTD", attributeValue);
               } else if ("pause".equals(attributeName)) {
                  fields.put("IVRPAUSE", attributeValue);
               } else if ("enabled".equals(attributeName)) {
                  fields.put("IVRENABLED", attributeValue);
               }
            }
         } else {
            // A child element of any other name makes the whole response unparseable.
            if (!name.equals("PendingTransactions")) {
               throw new ControllerException("CouldNotParseHTTPResponse", AppContext.getInstance().getConfiguration().getError("CouldNotParseHTTPResponse").getText());
            }

            List<RichText> transactions = new ArrayList<>();
            String tagName = "";

            // Every start tag directly inside PendingTransactions becomes one RichText, whatever
            // its name. The identifier attribute becomes the title, and the URL-decoded name
            // becomes the subtitle. The URL-decoded secureChannelMessage becomes the summary, and
            // validateTransactions uses the summary to tell secure channel transactions from plain
            // ones.
            while(!tagName.equals("PendingTransactions")) {
               parser.nextTag();
               tagName = parser.getName();
               if (parser.getEventType() == XmlPullParser.START_TAG) {
                  RichText transaction = new RichText();

                  for(int i = 0; i < parser.getAttributeCount(); ++i) {
                     String attributeName = parser.getAttributeName(i);
                     String attributeValue = parser.getAttributeValue(i);
                     if ("identifier".equals(attributeName)) {
                        transaction.setTitle(attributeValue);
                     } else if ("name".equals(attributeName)) {
                        transaction.setSubtitle(StringUtils.urlDecode(attributeValue));
                     } else if ("secureChannelMessage".equals(attributeName)) {
                        transaction.setSummary(StringUtils.urlDecode(attributeValue));
                     }
                  }

                  List<TextRun> runs = new ArrayList<>();
                  String fieldTagName = "";

                  // Each child start tag becomes a TextRun, and the loop ends at the Transaction
                  // end tag. Because nextTag() is used, a field element that holds text rather
                  // than being empty makes the parser throw, and parseResponse reports that as
                  // CouldNotParseHTTPResponse.
                  while(!fieldTagName.equals("Transaction")) {
                     parser.nextTag();
                     fieldTagName = parser.getName();
                     if (parser.getEventType() == XmlPullParser.START_TAG) {
                        TextRun run = new TextRun();

                        for(int i = 0; i < parser.getAttributeCount(); ++i) {
                           String attributeName = parser.getAttributeName(i);
                           String attributeValue = parser.getAttributeValue(i);
                           // Only the exact string "true" counts as true for the hidden, bold and
                           // italic attributes. Any other value sets the flag to false.
                           boolean isTrue = "true".equals(attributeValue);
                           if ("value".equals(attributeName)) {
                              run.setText(StringUtils.urlDecode(attributeValue));
                           } else if ("dtfIndex".equals(attributeName)) {
                              // The dtfIndex becomes the run index that validateTransactions
                              // gathers into data fields. A value that is not a number throws
                              // NumberFormatException, which parseResponse wraps.
                              run.setIndex(Integer.parseInt(attributeValue));
                           } else if ("hidden".equals(attributeName)) {
                              run.setHidden(isTrue);
                           } else if ("align".equals(attributeName)) {
                              // The values left, right and center map to 4, 8 and 1. Any other
                              // value leaves the run's alignment untouched.
                              if ("left".equals(attributeValue)) {
                                 run.setAlignment(4);
                              } else if ("right".equals(attributeValue)) {
                                 run.setAlignment(8);
                              } else if ("center".equals(attributeValue)) {
                                 run.setAlignment(1);
                              }
                           } else if ("bold".equals(attributeName)) {
                              run.setBold(isTrue);
                           } else if ("italic".equals(attributeName)) {
                              run.setItalic(isTrue);
                           }
                        }

                        runs.add(run);
                     }
                  }

                  transaction.setRuns(runs);
                  transactions.add(transaction);
               }
            }

            // The list is stored as a value of type Object, which is why this map's values are
            // typed Object rather than String.
            fields.put("TRANSACTIONLIST", transactions);
         }

         return fields;
      }
   }
}
