/*
 * Empty resource holder class for xml resources; it has no members.
 */
package com.sytedor.tbg.wjapp;

public final class R$xml {
}
