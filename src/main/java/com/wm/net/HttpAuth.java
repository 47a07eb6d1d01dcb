package com.wm.net;

import com.wm.util.StringMatcher;

import java.io.Serializable;

//HTTP authentication credentials for a URL pattern
public class HttpAuth implements Serializable
{
	String user; //user name
	String pass; //password
	String urlString; //URL
	StringMatcher matcher;

	public HttpAuth(String user, String pass, String url)
	{
		this.user = user;
		this.pass = pass;
		if (url == null) url = "http://*";
		if (url.indexOf(":/") < 0) {
			url = new StringBuffer("http://").append(url).toString();
		}
		this.urlString = url;
		matcher = new StringMatcher(url);
	}
	
	/**
	 * Equality uses only the URL, ignoring case; user and password are not compared.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof HttpAuth) {
			HttpAuth auth = (HttpAuth)obj;
			if (auth.urlString.equalsIgnoreCase(urlString))
				return true;
			else
				return false;
		}
		else
			return false;
	}

	public boolean match(String url){
		return matcher.match(url);
	}
}
