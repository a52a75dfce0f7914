/*
 * Response wrapper that holds a sign-in result under data.
 */
package com.ralvaza.kamapp.models;

public class SignInDataModel extends BaseModel {
	public SignInModel data;

	@Override
	public String toString() {
		return "SignInDataModel{" +
				"data=" + data +
				'}';
	}
}
