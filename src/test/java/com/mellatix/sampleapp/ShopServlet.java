package com.mellatix.sampleapp;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet extending HttpServlet directly: /hello prices an item and places an order through
 * the EJB bean, /fail throws, /forward forwards to the JSP page, /query asks MariaDB.
 */
public class ShopServlet extends HttpServlet {
	
	/**
	 * Answers the GET request of each path, one at a time.
	 */
	@Override
	protected synchronized void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The path decides the answer, and any path not named below gets the price and order line.
		String strPath = request.getServletPath();
		
		if( strPath.equals("/fail") ) {
			throw new ServletException("failing on purpose");
		} else if( strPath.equals("/forward") ) {
			// Forwards within the same request, so the page runs on the servlet's thread.
			request.getRequestDispatcher("/index.jsp").forward(request, response);
		} else if( strPath.equals("/query") ) {
			// The URL comes from sampleapp.jdbc, with a local database as the default. The
			// resources close in reverse order, even on failure.
			try (Connection con = DriverManager.getConnection(System.getProperty("sampleapp.jdbc", "jdbc:mysql://127.0.0.1:3306/mellatix_test?useSSL=false&user=mellatix&password=mellatix"));
					Statement stmt = con.createStatement();
					ResultSet rs = stmt.executeQuery("SELECT 'mellatix' AS greeting")) {
				// The query gives exactly one row, and next() moves onto it.
				rs.next();
				response.getWriter().println(rs.getString(1));
			} catch(Exception e) {
				// Any failure, a missing database included, reaches the caller as a
				// ServletException.
				throw new ServletException(e);
			}
		} else {
			// Calls a plain method and the bean inside the request: "price 40, order ...".
			response.getWriter().println("price "+ new Catalog().price("book") +", order "+ new OrderBean().placeOrder("book"));
		}
	}
}
