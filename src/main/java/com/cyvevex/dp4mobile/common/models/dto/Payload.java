/*
 * Marker interface with no methods; the classes that implement it gain no behaviour from it.
 */
package com.cyvevex.dp4mobile.common.models.dto;

public interface Payload
{

}
