package ch.galvovel.tools;

import ch.galvovel.logpsychoanalyst.ConfigParser;
import ch.galvovel.logpsychoanalyst.Host;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import org.jdom.Attribute;
import org.jdom.Comment;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Used to update elements or create <tt>Object</tt>s from JDOM XML config files.
 *
 */
public class JDOMTools {
	/**
	 * Static, so one switch turns tracing to standard output on or off for every caller.
	 */
	public static boolean debug = false;
	
	/**
	 * No package prefix is added, so the root element name must itself be a fully qualified class
	 * name.
	 */
	public static Object createObject(File file)
		throws IOException, ClassNotFoundException, InstantiationException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, Throwable {
		
		return createObject("", file);
	}
	
	/**
	 * Parses the file and builds the object tree from its root element. A parse error is printed
	 * and null is returned instead of thrown; I/O errors still propagate.
	 */
	public static Object createObject(String package_name, File file)
		throws IOException,
		ClassNotFoundException,
		InstantiationException,
		NoSuchMethodException,
		IllegalAccessException,
		InvocationTargetException,
		Throwable {
		
		SAXBuilder builder = new SAXBuilder(false);
		// Pas de resolution des entites externes
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		try {
			Document doc = builder.build(file);
			Element root = doc.getRootElement();
			return createObject(package_name, root);
		} catch (JDOMException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static Object createObject(Element element)
		throws
		ClassNotFoundException,
		InstantiationException,
		NoSuchMethodException,
		IllegalAccessException,
		InvocationTargetException,
		Throwable {
		return createObject("", element);
	}

	/**
	 * Builds an instance of the class named by package_name plus the element name, using its
	 * public no-argument constructor. Each attribute x is passed as a String to setX(String), and
	 * attributes without such a setter are skipped. Each child element is built the same way and
	 * handed to this object through addObject. Example: prefix "a.b" and <Host domainName="x">
	 * give new a.b.Host() followed by setDomainName("x").
	 */
	public static Object createObject(String package_name, Element element)
		throws
		ClassNotFoundException,
		InstantiationException,
		NoSuchMethodException,
		IllegalAccessException,
		InvocationTargetException,
		Throwable {

		// Ensures exactly one separating dot, so "a.b" and "a.b." both give "a.b.Host". An empty
		// prefix stays empty.
		if( package_name.length() > 0
			&& ! package_name.endsWith(".")) {
			package_name += ".";
		}
		
		if( debug) System.out.println("Creating object: "+package_name+element.getName());
		
		String class_name = package_name+element.getName();
		Object obj = null;
		try {
			obj = Class.forName(class_name).newInstance();
		} catch( InstantiationException e) {
			throw new InstantiationException(class_name+" does not define a constructor with no parameters.");
		}

		Iterator iter = element.getAttributes().iterator();
		while( iter.hasNext()) {
			Attribute attribute = (Attribute)iter.next();
			// Upper-cases only the first letter, so domainName maps to setDomainName.
			String setter_name = "set"+attribute.getName().substring(0,1).toUpperCase()+
				attribute.getName().substring(1);

			Method setterMethod = null;
			try {
				setterMethod = obj.getClass().getMethod(setter_name,new Class[]{String.class});
			} catch( NoSuchMethodException e) {
				// Rien, ce n'est pas un élément setter
				continue;
			}
			if( debug) {
				System.out.println(obj.getClass().getName()+"."+setter_name+"("+attribute.getValue()+")");
			}
			try {
				setterMethod.invoke(obj,new Object[]{attribute.getValue()});
			} catch( InvocationTargetException e) {
				// Rethrows the setter's own exception rather than the reflection wrapper.
				throw e.getCause();
			}
			if( debug) {
				System.out.println(obj);
			}
		}
		
		// Holds the most recent comment seen since the last child element. Only that one is
		// attached, to the next element, and text nodes between them do not clear it.
		String last_comment = null;
		// Parcours des éléments enfants
		Iterator iter2 = element.getContent().iterator();
		while( iter2.hasNext()) {
			Object jdom_content = iter2.next();
			if( jdom_content instanceof Comment) {
				last_comment = ((Comment)jdom_content).getText();
			} else if( jdom_content instanceof Element) {
				Element el = (Element)jdom_content;
				if( debug) System.out.println("Adding sub-object: "+el.getName());
				Object added_obj = addObject(obj, package_name, el);
				if( last_comment != null
					&& added_obj instanceof XMLCommentedElement) {
					((XMLCommentedElement)added_obj).setDefaultXMLComment(last_comment);
				}
				// Reset after every element so a comment never carries over to a later sibling,
				// whether or not it was used.
				last_comment = null;
			}
		}

		return obj;
	}

	/**
	 * Return the added object
	 */
	private static Object addObject(Object obj, String package_name, Element element)
		throws ClassNotFoundException,
		InstantiationException,
		NoSuchMethodException,
		IllegalAccessException,
		InvocationTargetException,
		Throwable {

		// Recherche de la meilleure methode (doit prendre en parametre
		// la classe de l'element demande ou une de ses superclasses)
		
		Method adder_method = null;
		// The child class must load with the same prefix as the parent. The parent is searched for
		// add<SimpleName>(Type), first for the class and then for each superclass: for a FileLog
		// extending Log, that is addFileLog(FileLog), then addLog(Log), then addObject(Object).
		Class looked_class = Class.forName(package_name + element.getName());
		boolean loop_on_superclass;
		do {
			// Nom de la classe sans le nom du package
			String class_name = looked_class.getName();
			int index_last_dot = class_name.lastIndexOf('.');
			if( index_last_dot > 0) {
				class_name = class_name.substring(index_last_dot+1);
			}
			String adder_name = "add"+class_name;

			if( debug) System.out.println("looking for "+obj.getClass().getName()+"."+adder_name);
			try {
				adder_method = obj.getClass().getMethod(adder_name,new Class[]{looked_class});
				// Si la fonction a ete trouvee, on sort de la boucle
				loop_on_superclass = false;
			} catch( NoSuchMethodException notFound) {
				// On regarde alors si les methodes prennent en parametres
				// les classes parentes

				// Recherche de la classe parente
				looked_class = looked_class.getSuperclass();
				// java.lang.Object has no superclass, so the search ends here and no child object
				// is built.
				if( looked_class == null) {
					// Recherche infructueuse, on quitte
					throw new NoSuchMethodException(
						obj.getClass().getName()+".add"+element.getName()+"("+element.getName()+")");
				}
				loop_on_superclass = true;
				if( debug) System.out.println(adder_name+" not found => look in superclass:"+looked_class.getName());
			}
		} while(loop_on_superclass);
		
		if( debug) System.out.println("  Adder found: "+adder_method.getName());

		// The child is built only after an adder is known, and it is fully populated, attributes
		// and its own children included, before being added.
		Object added_object = createObject(package_name, element);
		try {
			adder_method.invoke(obj,new Object[]{added_object});
		} catch( InvocationTargetException e) {
			// As with setters, the adder's own exception is rethrown.
			throw e.getCause();
		}
		return added_object;
	}

	/**
	 * Obtain the getter methods of a class (those matching a setter or an adder).
	 */
	public static Method[] getGetters( Class c) {
		// Pairs setX(T) with a getX() returning exactly T, and a one-parameter addX with a getX()
		// returning a List or an array. getMethods also covers inherited public methods, so
		// inherited pairs count too.
		Vector getters_vect = new Vector();

		// Recherche des getters correspondant
		// aux setters et adders presents dans la classe
		Method[] methods = c.getMethods();
		for( int i=0; i<methods.length; i++) {
			// Si la methode definit une methode setter
			if( methods[i].getName().startsWith("set")) {
				Method setter = methods[i];
				// Nom du getter correspondant
				String getter_name = "g"+setter.getName().substring(1);
				// Recherche de getter_name, getter = null si cette methode
				// n'existe pas
				Method getter = null;
				try {
					getter = c.getMethod(getter_name);
				} catch( NoSuchMethodException e) {
					// Rien, la methode sera null
				}
	
				if( getter != null) {
					Class[] setter_params = setter.getParameterTypes();
					Class getter_return = getter.getReturnType();
					// Ajout s'il a du sens
					if( setter_params.length != 1) continue;
					// The match must be exact: a setter taking a supertype of the getter's return
					// type is not paired.
					if( ! setter_params[0].equals(getter_return)) continue;
					getters_vect.add(getter);
				}
			} else
			if( methods[i].getName().startsWith("add")) {
				Method adder = methods[i];
				// Nom du getter correspondant
				String getter_name = "get"+adder.getName().substring(3);
				// Recherche de getter_name, getter = null si cette methode
				// n'existe pas
				Method getter = null;
				try {
					getter = c.getMethod(getter_name);
				} catch( NoSuchMethodException e) {
					// Rien, la methode sera null
				}
	
				if( getter != null) {
					Class[] adder_params = adder.getParameterTypes();
					Class getter_return = getter.getReturnType();
					// Ajout s'il a du sens
					if( adder_params.length != 1) continue;
					// The adder's parameter type is not compared with the list contents.
					if( ! (List.class.isAssignableFrom(getter_return)
						|| getter_return.isArray())) continue;
					getters_vect.add(getter);
				}
			}
		}
		// Creation et recopie du tableau de getters
		Method[] result = new Method[getters_vect.size()];
		for( int i=0; i<result.length; i++) {
			result[i] = (Method)getters_vect.get(i);
			if( debug) System.out.println("getter: "+result[i].getName());
		}
		
		return result;
	}
	
	/**
	 * Compares by identity, not equals, so two equal but distinct objects are both written.
	 */
	public static boolean vectorContains( Vector v, Object obj) {
		for( int i=0; i<v.size(); i++) {
			Object o = v.get(i);
			if( obj == o) return true;
		}
		return false;
	}
	
	/**
	 * Creates a new XML <tt>Element</tt> which represents the object. <br>
	 *
	 * @param obj the <tt>Object</tt> to translate.
	 * @return a new <tt>Element</tt> which represents the object <tt>obj</tt>.
	 */
	public static Element updateElement(Object obj, boolean create_attributes)
		throws ClassNotFoundException,
		InstantiationException,
		NoSuchMethodException,
		IllegalAccessException,
		InvocationTargetException,
		Throwable {

		// The element is named with the simple class name, so ch.foo.Host gives Host.
		String class_name = obj.getClass().getName();
		int index_last_dot = class_name.lastIndexOf('.');
		if( index_last_dot >= 0) {
			class_name = class_name.substring(index_last_dot+1);
		}

		Element elem = new Element(class_name);
		
		updateElement(obj, elem, create_attributes);
		return elem;
	}

	/**
	 * Updates the XML <tt>Element</tt> representing the <tt>Object</tt> (the
	 * <tt>Element</tt> is not remmoved and added to the root <tt>Element</tt>).
	 * See the <i>set</i> and <i>add</i> methods to know with object fields
	 * are translated. <br>
	 * Typically, the <tt>Element</tt> has the same name as the object. This
	 * method create attribute for primitive-typed fields (<tt>String</tt>, ...)
	 * and children started with <i>add</i>.
	 *
	 * @param obj the <tt>Object</tt> to translate.
	 * @param elem the <tt>Element</tt> to modify
	 * @param create_attributes <tt>true</tt> if the attributes which do not 
	 * appear in the <tt>element</tt> can be added to it. If this parameter
	 * is false, the attributes are added only if they already exist in the
	 * <tt>Element</tt>.
	 */
	public static void updateElement(Object obj, Element elem, boolean create_attributes)
		throws ClassNotFoundException,
		InstantiationException,
		NoSuchMethodException,
		IllegalAccessException,
		InvocationTargetException,
		Throwable {

		updateElement(obj, elem, create_attributes, new Vector());
	}
	
	/**
	 * setted_objects collects every object already written in this call tree. It is never pruned,
	 * so an object reached a second time, through a cycle or through a shared reference, is
	 * skipped rather than written again.
	 */
	public static void updateElement(Object obj,
		Element elem,
		boolean create_attributes,
		Vector setted_objects)
		throws ClassNotFoundException,
		InstantiationException,
		NoSuchMethodException,
		IllegalAccessException,
		InvocationTargetException,
		Throwable {

		if( obj == null) return;
		setted_objects.add(obj);
		
		Method[] methods = getGetters(obj.getClass());
		// Parcours de la recherche
		for( int i=0; i<methods.length; i++) {
			String method_name = methods[i].getName();
	
			if( debug) System.out.println("method = "+obj.getClass().getName()+"."+method_name);

			// Initialise la valeur recherchée
			Object value = null;
			try {
				// appel à la méthode
				value = methods[i].invoke(obj);
			} catch( Exception e) {
				throw e.getCause();
			}
			// A null result writes nothing, and an attribute already on elem keeps its old value.
			if( value != null) {
				// Conversion de Class, File, TimeZone en texte
				Class returned_class = methods[i].getReturnType();
				if( returned_class.equals(Class.class)) {
					value = ((Class)value).getName();
				}
				if( returned_class.equals(File.class)) {
					value = ((File)value).getAbsolutePath();
				}
				if( returned_class.equals(TimeZone.class)) {
					value = ((TimeZone)value).getID();
				}
				
				// Covers only primitive return types. A getter declared to return Integer is not
				// converted here and goes to the sub-element branch.
				if( returned_class.isPrimitive()) {
					value = value.toString();
				}
				
				// Conversion des Date, Calendar en String
				if( returned_class.equals(Date.class)) {
					// Stored as milliseconds since the epoch, so one second after it gives "1000".
					value = ""+((Date)value).getTime();
				}
				if( returned_class.equals(Calendar.class)) {
					value = ""+((Calendar)value).getTimeInMillis();
				}
	
				if( value instanceof String) {
					// Strips the three-letter prefix and lower-cases the next letter, so
					// getDomainName gives the attribute domainName.
					String attribute_name = method_name.substring(3,4).toLowerCase()+method_name.substring(4);
					
					// Si l'attribut n'existe pas, il est ajoute seulement si
					// creer les attributs est demande
					if( create_attributes || elem.getAttribute(attribute_name) != null) {
						// Ecriture de la valeur dans l'attribut
						elem.setAttribute(new Attribute(attribute_name, value.toString()));
					}
				} else if( returned_class.equals(Vector.class)
					|| returned_class.isArray()) {
					// Only a declared return type of exactly Vector or an array is written item by
					// item. Each non-null item becomes a child named after its runtime class.
					List list = null;
					int len;
					if( returned_class.isArray()) {
						len = Array.getLength(value);
					} else {
						list = (List)value;
						len = list.size();
					}
					for( int j=0; j<len; j++) {
						Object list_obj;
						if( returned_class.isArray()) {
							list_obj = Array.get(value, j);
						} else {
							list_obj = list.get(j);
						}
						if( list_obj != null) {
							if( ! vectorContains(setted_objects, list_obj)) {
								String sub_element_name = list_obj.getClass().getName();
								int index_dot = sub_element_name.lastIndexOf('.');
								if( index_dot >= 0) {
									sub_element_name = sub_element_name.substring(index_dot+1);
								}
								Element sub_elem = new Element(sub_element_name);
								if( debug) System.out.println("creating a sub-element: "+sub_element_name);
								// Children always get every attribute, whatever create_attributes
								// is for this element.
								updateElement(list_obj, sub_elem, true, setted_objects);
								// A child with no attributes and no children is dropped, together
								// with its comment.
								if( (sub_elem.getChildren().size()+sub_elem.getAttributes().size()) > 0) {
									if( list_obj instanceof XMLCommentedElement) {
										String comment_str = ((XMLCommentedElement)list_obj).getXMLComment();
										if( comment_str != null) {
											// The comment goes just before its element, where
											// createObject picks it up again on reading.
											elem.addContent(new Comment(comment_str));
										}
									}
									elem.addContent(sub_elem);
								}
							} else {
								if( debug) System.out.println("XXX cycle detected: "+list_obj.getClass().getName()+" "+list_obj.toString());
							}
						}
					}
				} else {
					// Sous-élément
					// on rajoute l'élément dans l'élément courant
					if( ! vectorContains(setted_objects, value)) {
						// Named after the getter, not the value's class, so getLogConfig gives
						// LogConfig. Reading it back loads a class of that name, so this only
						// round-trips when the getter is named after the class.
						String sub_element_name = method_name.substring(3);
						Element sub_elem = new Element(sub_element_name);
						if( debug) System.out.println("creating a sub-element: "+sub_element_name);
						updateElement(value, sub_elem, true, setted_objects);
						if( (sub_elem.getChildren().size()+sub_elem.getAttributes().size()) > 0) {
							elem.addContent(sub_elem);
						}
					} else {
						if( debug) System.out.println("ERROR (JDOMTools.java): cycle detected, "+value.getClass().getName()+" "+value.toString());
					}
				}
			}
		}
	}

	/**
	 * Writes the object to a XML file
	 *
	 * @param obj the <tt>Object</tt> to write to <tt>file</tt> using the JDOMTools
	 * library.
	 */
	public static void writeToXMLFile( Object obj, File file) {
		// Any failure, reflection and I/O errors included, is printed and swallowed. Callers get
		// no signal, and the file may be partly written or missing.
		try {
			String package_class_name = obj.getClass().getName();
			
			// Extraction du nom de la classe
			int index_last_dot = package_class_name.lastIndexOf('.');
			String class_name = package_class_name;
			if( index_last_dot >= 0) {
				class_name = package_class_name.substring(index_last_dot+1);
			}
			// Création de l'élément
			Element el = new Element(class_name);
			updateElement(obj, el, true);
			// Création du document
			Document doc = new Document();
			// Ecriture du document dans le fichier
			doc.setRootElement(el);
			if( file.getParentFile() != null) {
				// A bare relative file name has no parent and is written to the working directory.
				file.getParentFile().mkdirs();
			}
			// The outputter writes the bytes in the encoding it declares.
			FileOutputStream out = new FileOutputStream(file);
			Format format = Format.getPrettyFormat();
			format.setEncoding("ISO-8859-1");
			XMLOutputter outputter = new XMLOutputter(format);
			outputter.output(doc, out);
			// Fermeture du flux
			out.close();
		} catch( Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads a host config under ConfigParser.hosts_dir, changes the domain name and prints the
	 * regenerated XML to standard output. The file itself is not rewritten.
	 */
	public static void test() {
		String package_name = "ch.galvovel.logpsychoanalyst";
		File file = new File(ConfigParser.hosts_dir, "demo-site.example/config.xml");

		// -------------------------
		// Exemple de création d'un objet à partir d'un fichier XML
		// -------------------------

		SAXBuilder builder = new SAXBuilder(false);
		// Pas de resolution des entites externes
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		try {
			Document doc = builder.build(file);
			Element root = doc.getRootElement();
			Object obj = createObject(package_name, root);

// Throws ClassCastException, caught below, if the root is not a Host.
Host h = (Host)obj;
h.setDomainName("test.XXX");

			// -------------------------
			// Création des éléments à partir d'un objet
			// -------------------------
			
			Element el = new Element("Host");
			updateElement(obj, el, true);
			
			// -------------------------
			// Ecriture des éléments dans un document
			// -------------------------
			
			doc.setRootElement(el);

			System.out.println("--------------------------------");
			// Affichage du document sur la sortie standard.
			XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
			outputter.output(doc, System.out);

		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
