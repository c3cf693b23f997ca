/*
 * Converts Command objects to and from an XML text form. Writing builds the XML by string
 * concatenation: scalar fields first, then optional docTransaction, properties and payloads
 * sections, with values escaped through CharacterUtil. Reading parses the string against the
 * Command.xsd schema. It then walks the command element's children, treating properties, payloads
 * and docTransaction specially and setting each other element onto the bean property of the same
 * name by reflection. All methods are static and share only the logger; failures are logged and
 * rethrown as DataException with a numeric code.
 */
package com.core.cbx.command;

import com.core.cbx.command.entity.Command;
import com.core.cbx.command.entity.Command.DocTransaction;
import com.core.cbx.command.listener.CommandMessageListener;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.common.util.CharacterUtil;
import com.core.cbx.conf.service.SystemConfigManager;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.jms.JmsModel;
import com.core.cbx.security.AuthenticationUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public final class CommandQueueModel{
  /**
   * Prepended verbatim to every non-empty serialized command, ahead of the root element.
   */
  private static final String XML_DECLARE = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";

  private static final CNTLogger LOGGER = LogFactory.getLogger(CommandQueueModel.class);

  private CommandQueueModel(){
    // nothing to do.
  }

  public static String toCommandXml(Command command) throws DataException{
    // ObjectUtils.toString yields an empty string for null, so a null command, or one whose
    // toString is empty, serializes to an empty string instead of a document.
    if(StringUtils.isEmpty(ObjectUtils.toString(command))){
      return "";
    }
    StringBuffer sb = new StringBuffer();
    sb.append(XML_DECLARE);
    sb.append("<command>");
    // Fields passed with required=true are always written, as an empty element when null (for
    // example a null loginId becomes <loginId></loginId>); the other fields are left out entirely
    // when null.
    addXMLElement(sb, "id", command.getId(), true);
    addXMLElement(sb, "commandType", command.getCommandType(), true);
    addXMLElement(sb, "domainId", command.getDomainId(), true);
    addXMLElement(sb, "loginId", command.getLoginId(), true);
    addXMLElement(sb, "actionId", command.getActionId());
    addXMLElement(sb, "priority", command.getPriority());
    addXMLElement(sb, "dependencyGroup", command.getDependencyGroup());
    addXMLElement(sb, "category", command.getCategory());
    addXMLElement(sb, "timeout", command.getTimeout());
    addXMLElement(sb, "reference", command.getReference(), true);
    addXMLElement(sb, "reference1", command.getReference1());
    addXMLElement(sb, "reference2", command.getReference2());
    addXMLElement(sb, "reference3", command.getReference3());
    // issuedOn is written with a T between the date and time parts, and parseXmlDateTime turns
    // that T back into a space on reading.
    addXMLElement(sb, "issuedOn", command.getIssuedOn() == null ? null : command.getIssuedOn().format("YYYY-MM-DDThh:mm:ss.fffffffff"));

    // The three nested sections follow the scalar fields, and each is omitted completely when its
    // source object is null.
    addDocTransactionElement(sb, command.getDocTransaction());
    addPropertiesElement(sb, command.getProperties());
    addPayloadsElement(sb, command.getPayloads());

    sb.append("</command>");

    return sb.toString();
  }

  private static void addXMLElement(StringBuffer sb, String elementId, Object elementValue){
    addXMLElement(sb, elementId, elementValue, false);
  }

  /**
   * Element names are appended unescaped, so callers pass fixed literal names; only the value is
   * XML-encoded.
   */
  private static void addXMLElement(StringBuffer sb, String elementId, Object elementValue, boolean required){
    if(required || elementValue != null){
      sb.append("<" + elementId + ">");
      sb.append(CharacterUtil.encodeXML(ObjectUtils.toString(elementValue)));
      sb.append("</" + elementId + ">");
    }
  }

  /**
   * Every DocTransaction field is passed as required, so a present docTransaction always yields
   * all ten child elements, empty ones for null fields.
   */
  private static void addDocTransactionElement(StringBuffer sb, DocTransaction docTransaction){
    if(docTransaction != null){
      sb.append("<docTransaction>");
      addXMLElement(sb, "direction", docTransaction.getDirection(), true);
      addXMLElement(sb, "type", docTransaction.getType(), true);
      addXMLElement(sb, "from", docTransaction.getFrom(), true);
      addXMLElement(sb, "to", docTransaction.getTo(), true);
      addXMLElement(sb, "reference", docTransaction.getReference(), true);
      addXMLElement(sb, "referenceId", docTransaction.getReferenceId(), true);
      addXMLElement(sb, "referenceVersion", docTransaction.getReferenceVersion(), true);
      addXMLElement(sb, "referenceType", docTransaction.getReferenceType(), true);
      addXMLElement(sb, "channel", docTransaction.getChannel(), true);
      addXMLElement(sb, "note", docTransaction.getNote(), true);
      sb.append("</docTransaction>");
    }
  }

  @SuppressWarnings("unchecked")
  private static void addPropertiesElement(StringBuffer sb, Properties properties){
    if(properties != null){
      sb.append("<properties>");
      // Entries come out in the Properties hash order, not insertion order; keys and values are
      // stringified and escaped for use inside double-quoted attributes.
      for(Iterator<Entry<Object, Object>> iterator = properties.entrySet().iterator(); iterator.hasNext();){
        Entry<Object, Object> entry = iterator.next();
        sb.append("<property name=\"" + CharacterUtil.encodeXML(ObjectUtils.toString(entry.getKey())) + "\" value=\""
            + CharacterUtil.encodeXML(ObjectUtils.toString(entry.getValue())) + "\"/>");
      }
      sb.append("</properties>");
    }
  }

  private static void addPayloadsElement(StringBuffer sb, List<String> payloads){
    if(payloads != null){
      sb.append("<payloads>");
      // For example, "a]]>b" is written as two adjacent CDATA sections, and getTextContent joins
      // them back into "a]]>b" on reading.
      for(Iterator<String> iterator = payloads.iterator(); iterator.hasNext();){
        String value = iterator.next();
        // split any "]]>" so the payload cannot close the CDATA section early
        sb.append("<payload><![CDATA[" + StringUtils.replace(value, "]]>", "]]]]><![CDATA[>") + "]]></payload>");
      }
      sb.append("</payloads>");
    }
  }

  /**
   * Inverse of toCommandXml: the text is parsed and schema-validated first, then the DOM is mapped
   * onto a new Command.
   */
  public static Command fromCommandXml(String commandXml) throws DataException{
    Document doc = parseXML(commandXml);
    return documentToCommand(doc);
  }

  private static Command documentToCommand(Document doc) throws DataException{
    Command command = new Command();
    // Only the first command element's direct children are read; whitespace text nodes between
    // them are skipped by the ELEMENT_NODE check below.
    NodeList nodes = doc.getElementsByTagName("command").item(0).getChildNodes();
    Node node;
    String nodeName;
    for(int i = 0; i < nodes.getLength(); i++){
      node = nodes.item(i);
      if(node.getNodeType() == Node.ELEMENT_NODE){
        Element element = (Element) nodes.item(i);
        nodeName = element.getNodeName();
        if("properties".equals(nodeName)){
          NodeList childNodes = element.getChildNodes();
          Properties properties = new Properties();
          for(int j = 0; j < childNodes.getLength(); j++){
            node = childNodes.item(j);
            if(node.getNodeType() == Node.ELEMENT_NODE){
              // getAttribute returns an empty string for a missing attribute, so a property
              // without a name is dropped, while one without a value is kept with an empty value.
              String key = ObjectUtils.toString(((Element) node).getAttribute("name"));
              String value = ObjectUtils.toString(((Element) node).getAttribute("value"));
              if(StringUtils.isNotEmpty(key)){
                properties.put(key, value);
              }
            }
          }
          // A later properties or payloads section with the same name would replace what an
          // earlier one set.
          command.setProperties(properties);
        }else if("payloads".equals(nodeName)){
          List<String> payloads = new ArrayList<String>();
          NodeList childNodes = element.getChildNodes();
          for(int j = 0; j < childNodes.getLength(); j++){
            node = childNodes.item(j);
            if(node.getNodeType() == Node.ELEMENT_NODE){
              // getTextContent concatenates all CDATA pieces of one payload element, which undoes
              // the split made when writing.
              String textContent = ObjectUtils.toString(node.getTextContent());
              payloads.add(textContent);
            }
          }
          command.setPayloads(payloads);
        }else if("docTransaction".equals(nodeName)){
          setDocTransactionElementToCommand(element, command);
        }else{
          // Any other element name is treated as a Command bean property name; for example,
          // <priority> is set through the priority property.
          setElementValueToGenericField(element, command);
        }
      }
    }
    return command;
  }

  private static void setDocTransactionElementToCommand(Element element, Command command) throws DataException{
    // Set docTransaction into command
    DocTransaction docTransaction = command.new DocTransaction();
    // The inner-class instance is bound to this command, and each child element is mapped by name
    // onto a DocTransaction property in the same way as the top-level fields.
    NodeList docTransactionNodes = element.getChildNodes();
    for(int i = 0; i < docTransactionNodes.getLength(); i++){
      if(docTransactionNodes.item(i).getNodeType() != Node.ELEMENT_NODE){
        continue;
      }
      Element docTransactionElement = (Element) docTransactionNodes.item(i);
      setElementValueToGenericField(docTransactionElement, docTransaction);
    }
    command.setDocTransaction(docTransaction);
  }

  @SuppressWarnings("unchecked")
  private static void setElementValueToGenericField(Element element, Object object) throws DataException{
    try{
      String nodeName = element.getNodeName();
      // The declared property type decides the conversion: DateTime properties go through
      // parseXmlDateTime, and everything else is handed to BeanUtils as text for it to convert.
      Class propertyType = PropertyUtils.getPropertyType(object, nodeName);
      String textContent = ObjectUtils.toString(element.getTextContent());
      // Empty elements, such as required fields that were written for null values, leave the
      // property at its default instead of setting an empty string.
      if(StringUtils.isNotEmpty(textContent)){
        if(DateTime.class == propertyType){
          BeanUtils.setProperty(object, nodeName, parseXmlDateTime(textContent));
        }else{
          BeanUtils.setProperty(object, nodeName, textContent);
        }
      }
    }catch(NoSuchMethodException e){
      // Each reflection or DOM failure is logged and rethrown as a DataException with its own
      // code, so callers only have to handle DataException.
      LOGGER.error("01070009", "NoSuchMethodException.", e);
      throw new DataException("01070009", "NoSuchMethodException.", e);
    }catch(DOMException e){
      LOGGER.error("01070006", "DOMException.", e);
      throw new DataException("01070006", "DOMException.", e);
    }catch(IllegalAccessException e){
      LOGGER.error("01070007", "IllegalAccessException.", e);
      throw new DataException("01070007", "IllegalAccessException.", e);
    }catch(InvocationTargetException e){
      LOGGER.error("01070008", "InvocationTargetException.", e);
      throw new DataException("01070008", "InvocationTargetException.", e);
    }
  }

  private static Document parseXML(String commandXml) throws DataException{
    // Null and empty input are rejected before any parser is built.
    if(StringUtils.isEmpty(commandXml)){
      LOGGER.error("01070010", "Not allow empty XML string.");
      throw new DataException("01070010", "Not allow empty XML string.");
    }
    InputStream schemaInputStream = null;
    Reader docReader = null;
    Document doc = null;
    try{
      DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
      // reject DOCTYPE declarations so no external entities are resolved
      docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      // The schema is a classpath resource resolved relative to this class's package, giving
      // com/core/cbx/command/entity/Command.xsd.
      schemaInputStream = CommandQueueModel.class.getResourceAsStream("entity/Command.xsd");
      Source schemaSource = new StreamSource(schemaInputStream);
      SchemaFactory schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
      Schema schema = schemaFactory.newSchema(schemaSource);
      // Attaching the schema makes the builder validate the document while it parses.
      docFactory.setSchema(schema);
      DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
      // DefaultHandler.error does nothing by default, so without this override schema violations
      // would be reported as recoverable and parsing would still succeed; rethrowing turns them
      // into the SAXException caught below.
      docBuilder.setErrorHandler(new DefaultHandler(){
        @Override
        public void error(SAXParseException e) throws SAXException{
          throw e;
        }
      });
      docReader = new StringReader(commandXml);
      InputSource docSource = new InputSource(docReader);
      doc = docBuilder.parse(docSource);
    }catch(SAXException e){
      LOGGER.error("01070002", "Invalid XML format.", e);
      throw new DataException("01070002", "Invalid XML format.", e);
    }catch(IOException e){
      LOGGER.error("01070001", "Can not find XML file.", e);
      throw new DataException("01070001", "Can not find XML file.");
    }catch(ParserConfigurationException e){
      LOGGER.error("01070003", "Parser configuration exception.", e);
      throw new DataException("01070003", "Parser configuration exception.", e);
    }finally{
      // Both streams are closed whether parsing succeeded or threw, and closeQuietly accepts null
      // when the failure happened before they were opened.
      IOUtils.closeQuietly(schemaInputStream);
      IOUtils.closeQuietly(docReader);
    }
    return doc;
  }

  private static boolean validateXML(String commandXml) throws DataException{
    InputStream is = null;
    Reader reader = null;
    boolean ret = false;
    try{
      SchemaFactory factory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
      is = CommandQueueModel.class.getClass().getResourceAsStream("entity/Command.xsd");
      Schema schema = factory.newSchema(new StreamSource(is));
      Validator validator = schema.newValidator();
      reader = new StringReader(commandXml);
      Source source = new StreamSource(reader);
      validator.validate(source);
      ret = true;
    }catch(SAXException e){
      ret = false;
      LOGGER.error("01070002", "Invalid XML format.", e);
      throw new DataException("01070002", "Invalid XML format.", e);
    }catch(IOException e){
      LOGGER.error("01070001", "Can not find XML file.", e);
      throw new DataException("01070001", "Can not find XML file.", e);
    }finally{
      IOUtils.closeQuietly(is);
      IOUtils.closeQuietly(reader);
    }
    return ret;
  }

  private static DateTime parseXmlDateTime(String dateTime){
    // Every T is replaced, not only the separator, so text shaped like YYYY-MM-DDThh:mm:ss becomes
    // YYYY-MM-DD hh:mm:ss before DateTime reads it.
    return new DateTime(StringUtils.replace(dateTime, "T", " "));
  }

  public static void startCommandMessageListener(CommandMessageListener listener) throws DataException{

    // Registers the listener with JmsModel under the command type the listener itself reports.
    String commandType = listener.getCommandType();
    JmsModel.startMessageListener(listener, commandType);
  }

  public static long getSystemHeartbeatInterval(){
    String heartbeat = "";
    try{
      // The setting is looked up for the current user's domain, and any exception during the
      // lookup falls back to the default below.
      heartbeat = SystemConfigManager.getInstance().getConfigValue("system.command.heartbeat", AuthenticationUtil.getUser().getDomainId());
    }catch(Exception e){
      heartbeat = "";
    }
    if(StringUtils.isEmpty(heartbeat)){
      // A missing or blank value gives 120, but a non-numeric configured value still makes
      // Long.parseLong throw NumberFormatException to the caller.
      heartbeat = "120";
    }
    return Long.parseLong(heartbeat);
  }
}
