package com.pelbetix.messages;

/**
 * Has no members, and nothing refers to it.
 */
public class SpecialMessageHelper
{
}
