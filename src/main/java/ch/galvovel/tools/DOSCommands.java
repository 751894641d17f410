package ch.galvovel.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Cette classe contient diverses commandes en ligne utiles sous Windows 95/98/NT/2000/XP; il est possible de lancer une commande
 * en mode DOS avec la méthode <code>executeDOSCommand</code>.
 * Il est par exemple possible de lancer des commandes telles que start qui
 * ne fonctionnent qu'en ligne de commande.
 */
public class DOSCommands {

	/**
	 * Cette méthode lance la commande passée en paramètre (ne pas mettre cmd.exe /C ou command.com /C au début de la commande, ceci est
	 * déterminé par la classe en fonction du système d'exploitation).
	 * Cette méthode retourne le processus créé, ou null si la commande n'a pas pu être lancée.
	 */
	public static Process executeDOSCommand(String command)
	{
		String os = System.getProperty("os.name");
		String sendcommand = "";

		if (os.equals("Windows NT") || os.equals("Windows 2000") || os.equals("Windows XP"))
		{
			sendcommand = "cmd.exe /c "+command;
		}
		else
		{
			if (os.equals("Windows 95") || os.equals("Windows 98") || os.equals("Windows Me"))
				sendcommand = "command.com /c "+command;
			else
			{
				System.err.println("ERROR (DOSCommands.executeDOSCommand) : this operating system ("+os+" "+System.getProperty("os.version")+") is not supported.");
			}
		}

		Runtime r = Runtime.getRuntime();
		try {
			return r.exec(sendcommand);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Cette méthode retourne la valeur de la variable d'environnement Windows passée en paramètre. Elle est insensible à la casse lorsqu'elle
	 * recherche la tête de chaine.
	 */
	public static String getenv(String variable_name)
	{
		int varlen = variable_name.length();
		try {
			Process pr = executeDOSCommand("set");
			InputStream stdinp = pr.getInputStream();
			BufferedReader brinp = new BufferedReader(new InputStreamReader(stdinp));
			String lineinp = null;
			while ((lineinp=brinp.readLine()) != null)
			{
				if ((lineinp.substring(0,lineinp.indexOf('='))).equalsIgnoreCase(variable_name))
				{
					return lineinp.substring(varlen+1);
				}
			}
			brinp.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Renvoie le chemin du répertoire sous Windows qui contient les fichiers d'application de l'utilisateur courant.
	 * Cette fonction n'est valide que sous Windows 2000 et XP.
	 */
	public static File getUserApplicationDataDir()
	{
		String os = System.getProperty("os.name");
		if (os.equals("Windows 2000") || os.equals("Windows XP"))
			return new File(getenv("APPDATA"));
		else
		{
			if (os.equals("Windows NT") || os.equals("Windows 95") || os.equals("Windows 98") || os.equals("Windows Me"))
				throw new RuntimeException("ERROR (DOSCommands.getUserApplicationDataDir : this operating system ("+os+" "+System.getProperty("os.version")+") is not supported.");
			else
				throw new RuntimeException("ERROR (DOSCommands.getUserApplicationDataDir) : this operating system ("+os+" "+System.getProperty("os.version")+") is not supported.");
		}
	}

	/**
	 * Ouvre l'application passée en paramètre à l'aide la commande start. La variable title est le titre qui sera mis dans la barre titre de
	 * la fenetre qui va s'ouvrir. Il peut contenir des espaces, des simple-quotes et des virgules, mais pas de double quotes (caractere ").
	 * title peut être null. La méthode renvoie la référence au processus créé.
	 */
	public static Process start(String application, String title)
	{
		if (application.indexOf("\"") != -1)
		{
			System.err.println("ERROR (DOSCommands.start) : application contains a '\"' character.");
			return null;
		}
		Process p = null;
		try
		{
			Runtime run = Runtime.getRuntime();
			String os = System.getProperty("os.name");
			if (os.equals("Windows 98"))
			{
				p = run.exec("start \""+application+"\"");
			}
			else
			{
				if (os.equals("Windows 2000") || os.equals("Windows XP"))
				{
					if (title == null)
						title = "Untitled";
					p = run.exec("cmd /c \"start \""+title.replace('"',' ')+"\" \""+application+"\"\"");
				}
				else
				{
					System.err.println("ERROR (DOSCommands.start) : start feature not implanted for "+os+" "+System.getProperty("os.version"));
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return p;
	}
}
