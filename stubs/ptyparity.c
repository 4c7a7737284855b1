/*
 * Stand-in for the parity that this machine's pseudo-terminals lack; not part of the program.
 * A pty has no parity: Linux clears PARENB and glibc's tcsetattr then fails, so jSerialComm cannot
 * open the device stand-in's port with even parity. Loaded with LD_PRELOAD, this tcsetattr hands
 * the settings to the kernel directly and reports success as a real serial port would.
 */
#include <sys/ioctl.h>
#include <termios.h>

int tcsetattr(int fd, int optional_actions, const struct termios *termios_p)
{
    return ioctl(fd, TCSETS + optional_actions, termios_p);
}
