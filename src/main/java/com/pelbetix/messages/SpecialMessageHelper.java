package com.pelbetix.messages;

/**
 * Has no members, and no shown code refers to it.
 */
public class SpecialMessageHelper
{
}
