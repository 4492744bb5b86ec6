// Replacement of the maker's payment library, which cannot be had: the tickets of the user.
package net.talveren.gamelib.payment.shop;

import java.util.List;

public class TicketList {

    private final List<Ticket> mTickets;

    TicketList(List<Ticket> tickets) {
        mTickets = tickets;
    }

    public List<Ticket> getTickets() {
        return mTickets;
    }
}
