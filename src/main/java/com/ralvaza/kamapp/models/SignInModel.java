/*
 * Sign-in result: a new token, the signed-in user and their organization, with a toString that
 * prints all three.
 */
package com.ralvaza.kamapp.models;

public class SignInModel {
	public String newToken;
	public UserModel user;
	public OrganizationModel organization;

	@Override
	public String toString() {
		return "SignInModel{" +
				"newToken='" + newToken + '\'' +
				", user=" + user +
				", organization=" + organization +
				'}';
	}
}
