/*
 * Adds nothing to BaseModel; LocalData reads its id, title and description.
 */
package com.aldeto.androidtv.model;

public class Setting extends BaseModel {

}
