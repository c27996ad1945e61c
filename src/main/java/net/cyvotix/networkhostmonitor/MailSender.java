/*
 * Sends one plain-text email over SMTPS with JavaMail. The constructor stores the server and
 * credentials in static fields that sendMail reads, so an instance must be built before sendMail
 * is called. Failures are logged, not thrown.
 */
package net.cyvotix.networkhostmonitor;

import android.util.Log;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class MailSender {

	private static int port;	
	private static String host;
	private static String login;
	private static String password;
	
	public MailSender(String SMTPhost,int SMTPport,String username,String userpassword){
		host=SMTPhost;
		port=SMTPport;
		login=username;
		password=userpassword;
	}
	public static void sendMail(String from,String to,String subject,String msgtext){
	      // These are the JVM-wide system properties, so the settings stay in place after the
	      // call.
	      Properties props = System.getProperties();
	      props.setProperty("mail.smtps.host",host); 
	      props.setProperty("mail.smtps.port", ""+port);      
	      props.setProperty("mail.smtps.auth", "true");
	      props.setProperty("mail.user", login);
	      props.setProperty("mail.password", password);
	      props.put("mail.debug", "false");
	      
	      Authenticator auth=new Authenticator() {
	    		@Override
	    		protected PasswordAuthentication getPasswordAuthentication() {
	    			return new PasswordAuthentication(login,password);
	    		}
	    	};
	      // getDefaultInstance returns the shared default session, so later calls reuse the
	      // session created first.
	      Session session = Session.getDefaultInstance(props,auth);
	      try {
	    	  //send message
	    	  MimeMessage message = new MimeMessage(session);
	          message.setFrom(new InternetAddress(from));
	          message.addRecipient(Message.RecipientType.TO, new InternetAddress(to));
	          message.setSubject(subject);
	          message.setText(msgtext);
	          Transport transport = session.getTransport("smtps");
	          // Only the password is passed; the host and port come from the mail.smtps
	          // properties.
	          transport.connect(null,props.getProperty("mail.password"));
	          message.saveChanges();
	          transport.sendMessage(message, message.getAllRecipients());
	          transport.close();
	         Log.d("myLogs","Sent message successfully....");
	      }catch (MessagingException mex) {
	         mex.printStackTrace();
	         Log.d("myLogs","Sent message fail....");
	      }	      
	}	
}
