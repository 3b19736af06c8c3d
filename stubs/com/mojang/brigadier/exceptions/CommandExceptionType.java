// Stand-in for Brigadier's com.mojang.brigadier.exceptions.CommandExceptionType: only the members this project and the stand-in host call.
package com.mojang.brigadier.exceptions;

/** A kind of command error, which makes its exceptions. */
public interface CommandExceptionType {
}
